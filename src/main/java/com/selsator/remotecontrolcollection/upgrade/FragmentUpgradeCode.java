/*
 * Lets the user enter, activate or remove an unlock code and lists ways to get codes. The single
 * toolbar button acts on the current state: with an active code it removes the code, and otherwise
 * it checks the typed text and asks the upgrades object to activate it. The outcome of activation
 * comes back as a message on the main thread. refreshUnlockCode keeps the field hint and the
 * button icon in step with whether a code is active, and typing the word deviceid copies the
 * device ID instead.
 */
package com.selsator.remotecontrolcollection.upgrade;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;
import com.selsator.remotecontrolcollection.helper.UpgradeHelper;

public class FragmentUpgradeCode extends Fragment {

    MobileApp app;
    View upgradeFragment;
    EditText upgradeCode;
    LinearLayout containerUpgrades;
    RelativeLayout mainToolbarActionButton;
    ImageView mainToolbarActionButtonIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (MobileApp) getActivity().getApplication();
        upgradeFragment = inflater.inflate(R.layout.fragment_upgrade_code, container, false);

        setupUI();

        app.getAnalytics().trackScreenView(getClass().getName());
        return upgradeFragment;
    }

    private void setupUI() {
        containerUpgrades = (LinearLayout) upgradeFragment.findViewById(R.id.upgradesContainer);

        mainToolbarActionButton = (RelativeLayout) upgradeFragment.findViewById(R.id.mainToolbarActionButton);
        mainToolbarActionButtonIcon = (ImageView) upgradeFragment.findViewById(R.id.mainToolbarActionButtonIcon);
        mainToolbarActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decides at click time, so the same button removes or activates depending on the
                // state after the last refresh.
                if (app.getUpgrades().getHasActiveUnlockCode()) {
                    app.getUpgrades().removeCurrentUnlockCode();
                    // Removal refreshes right away; activation refreshes from its message handler
                    // instead.
                    refreshUnlockCode();
                } else {
                    checkUnlockCode();
                }
            }
        });

        upgradeCode = (EditText) upgradeFragment.findViewById(R.id.upgrade_code);

        refreshUnlockCode();
        refreshUpgradesList();
    }

    private void refreshUnlockCode() {
        // The active-code state shows a delete icon and the inactive state a done icon, matching
        // what the next click will do.
        if (app.getUpgrades().getHasActiveUnlockCode()) {
            upgradeCode.setHint(R.string.upgrade_code_hint_active);
            mainToolbarActionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete_black_48dp));
        } else {
            upgradeCode.setHint(R.string.upgrade_code_hint_inactive);
            mainToolbarActionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_done_black_48dp));
        }
    }

    private void refreshUpgradesList() {
        // Clears the container first so repeated calls don't stack duplicate items.
        containerUpgrades.removeAllViews();

        UpgradeCodeItem upgradeItem = new UpgradeCodeItem(getActivity());
        upgradeItem.setTitle(getString(R.string.upgrade_code_ad_title));
        upgradeItem.setDescription(getString(R.string.upgrade_code_ad_description));
        upgradeItem.setDays(1);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://ad.app-site.example"));
        upgradeItem.setIntent(intent);
        upgradeItem.initializeView();

        upgradeItem = new UpgradeCodeItem(getActivity());
        upgradeItem.setTitle(getString(R.string.upgrade_code_facebook_title));
        upgradeItem.setDescription(getString(R.string.upgrade_code_facebook_description));
        upgradeItem.setDays(7);
        intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://code.app-site.example"));
        upgradeItem.setIntent(intent);
        upgradeItem.initializeView();
        // Each item is configured and its view built before it is added to the container.
        containerUpgrades.addView(upgradeItem);

        upgradeItem = new UpgradeCodeItem(getActivity());
        upgradeItem.setTitle(getString(R.string.upgrade_code_google_title));
        upgradeItem.setDescription(getString(R.string.upgrade_code_google_description));
        upgradeItem.setDays(7);
        intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://beta.app-site.example"));
        upgradeItem.setIntent(intent);
        upgradeItem.initializeView();
        containerUpgrades.addView(upgradeItem);
    }

    private void checkUnlockCode() {
        // The typed word is checked before format validation; the comparison is exact and
        // case-sensitive.
        String unlockCode = upgradeCode.getText().toString();

        if (unlockCode.equals("deviceid")) {
            DataHelper.copyToClipboard("Device ID", DataHelper.getDeviceId(app), app);
            UiHelper.showToast("Device ID copied to clipboard", getActivity());
        } else if (UpgradeHelper.isValidUnlockCode(unlockCode)) {
            // The handler is bound to the main looper, so the dialogs and view updates run on the
            // UI thread whatever thread sends the result.
            Handler callbackHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Bundle.getInt returns 0 when the key is missing, which would show the
                    // invalid-code dialog.
                    int result = msg.getData().getInt("code_result");
                    // Negative and unlisted codes show no dialog, but the hint and icon are still
                    // refreshed for every result.
                    if (result > -1) {
                        switch (result) {
                            case 0:
                                UiHelper.showDialog(getString(R.string.dialog_error), getString(R.string.error_code_invalid), getActivity());
                                break;
                            case 1:
                                UiHelper.showDialog(getString(R.string.dialog_error), getString(R.string.error_code_expired), getActivity());
                                break;
                            case 5:
                                UiHelper.showDialog(getString(R.string.dialog_success), getString(R.string.upgrade_trial_activated), getActivity());
                                break;
                            case 7:
                                UiHelper.showDialog(getString(R.string.dialog_success), getString(R.string.upgrade_pro_activated), getActivity());
                                break;
                            case 3:
                                UiHelper.showDialog(getString(R.string.dialog_error), getString(R.string.error_code_limit_reached), getActivity());
                                break;
                            case 2:
                                UiHelper.showDialog(getString(R.string.dialog_error), getString(R.string.error_trial_used), getActivity());
                                break;
                            case 8:
                                UiHelper.showDialog(getString(R.string.dialog_error), getString(R.string.error_unknown), getActivity());
                                break;
                        }
                    }
                    refreshUnlockCode();
                }
            };
            app.getUpgrades().activateUnlockCode(unlockCode, callbackHandler);
        } else {
            upgradeCode.setError(getString(R.string.error_code_invalid));
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
