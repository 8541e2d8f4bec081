/*
 * Lets the user enter an unlock code or remove the active one, and builds a list of ways to obtain
 * codes. The toolbar button toggles: with an active code it removes it, and otherwise
 * checkUnlockCode checks the text locally and passes it to the upgrades manager. That call gets a
 * main-thread Handler that turns the numeric result into a dialog. refreshUnlockCode keeps the
 * field hint and button icon in step with whether a code is active, and runs after every removal
 * and every result.
 */
package com.selsator.remoteinput.upgrade;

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

import com.selsator.remoteinput.MobileApp;
import com.selsator.remoteinput.R;
import com.selsator.remoteinput.helper.DataHelper;
import com.selsator.remoteinput.helper.UiHelper;
import com.selsator.remoteinput.helper.UpgradeHelper;

public class FragmentUpgradeCode extends Fragment {

    View upgradeFragment;
    MobileApp app;

    EditText upgradeCode;
    ImageView mainToolbarActionButtonIcon;
    RelativeLayout mainToolbarActionButton;
    LinearLayout containerUpgrades;

    public FragmentUpgradeCode() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // app must be set before setupUI, since the toolbar handler and both refresh methods read
        // the upgrades through it.
        app = (MobileApp)getActivity().getApplication(); // make app variable available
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
                // Removal is local and immediate, so the UI refreshes straight away. Activation
                // reports back later through the handler.
                if (app.getUpgrades().getHasActiveUnlockCode()) {
                    app.getUpgrades().removeCurrentUnlockCode();
                    refreshUnlockCode();
                } else {
                    checkUnlockCode();
                }
            }
        });

        upgradeCode = (EditText) upgradeFragment.findViewById(R.id.upgrade_code);


        // Runs only after the field, icon and container are looked up, since both refresh methods
        // use them.
        refreshUnlockCode();
        refreshUpgradesList();
    }

    private void refreshUnlockCode() {
        if (app.getUpgrades().getHasActiveUnlockCode()) {
            upgradeCode.setHint(R.string.upgrade_code_hint_active);
            mainToolbarActionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete_black_48dp));
        } else {
            upgradeCode.setHint(R.string.upgrade_code_hint_inactive);
            mainToolbarActionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_done_black_48dp));
        }
    }

    /**
     * Clears and rebuilds the container on each call. Each item is set up with a title,
     * description, day count and an ACTION_VIEW intent for a web address, and initializeView is
     * called only after those fields are set.
     */
    private void refreshUpgradesList() {
        containerUpgrades.removeAllViews(); // get rid of old views

        // Advertisement
        UpgradeCodeItem upgradeItem;
        upgradeItem = new UpgradeCodeItem(getActivity());
        upgradeItem.setTitle(getString(R.string.upgrade_code_ad_title));
        upgradeItem.setDescription(getString(R.string.upgrade_code_ad_description));
        upgradeItem.setDays(1);
        Intent remoteIntent = new Intent(Intent.ACTION_VIEW);
        remoteIntent.setData(Uri.parse("http://ad.vendor.example"));
        upgradeItem.setIntent(remoteIntent);
        upgradeItem.initializeView();

        // Facebook
        upgradeItem = new UpgradeCodeItem(getActivity());
        upgradeItem.setTitle(getString(R.string.upgrade_code_facebook_title));
        upgradeItem.setDescription(getString(R.string.upgrade_code_facebook_description));
        upgradeItem.setDays(7);
        remoteIntent = new Intent(Intent.ACTION_VIEW);
        remoteIntent.setData(Uri.parse("http://code.vendor.example"));
        upgradeItem.setIntent(remoteIntent);
        upgradeItem.initializeView();
        containerUpgrades.addView(upgradeItem);

        // Google+
        upgradeItem = new UpgradeCodeItem(getActivity());
        upgradeItem.setTitle(getString(R.string.upgrade_code_google_title));
        upgradeItem.setDescription(getString(R.string.upgrade_code_google_description));
        upgradeItem.setDays(7);
        remoteIntent = new Intent(Intent.ACTION_VIEW);
        remoteIntent.setData(Uri.parse("http://beta.vendor.example"));
        upgradeItem.setIntent(remoteIntent);
        upgradeItem.initializeView();
        containerUpgrades.addView(upgradeItem);
    }

    private void checkUnlockCode() {
        String unlockCode = upgradeCode.getText().toString();
        // The literal text deviceid is a special input: instead of activating anything, it copies
        // the device ID to the clipboard and shows a toast.
        if (unlockCode.equals("deviceid")) {
            DataHelper.copyToClipboard("Device ID", DataHelper.getDeviceId(app), app);
            UiHelper.showToast("Device ID copied to clipboard", getActivity());
        } else if (UpgradeHelper.isValidUnlockCode(unlockCode)) {
            // Bound to the main looper, so the result handler can show dialogs and update views
            // whatever thread sends the message.
            Handler callbackHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // The result arrives under the key code_result. Negative values, and values
                    // with no case below, show no dialog but still refresh the hint and icon.
                    int result = msg.getData().getInt("code_result");
                    if (result > -1) {
                        // positive or negative result
                        switch (result) {
                            case 0:
                                UiHelper.showDialog(getString(R.string.dialog_error), getString(R.string.error_code_invalid), getActivity());
                                break;
                            case 1:
                                UiHelper.showDialog(getString(R.string.dialog_error), getString(R.string.error_code_expired), getActivity());
                                break;
                            case 2:
                                UiHelper.showDialog(getString(R.string.dialog_error), getString(R.string.error_trial_used), getActivity());
                                break;
                            case 3:
                                UiHelper.showDialog(getString(R.string.dialog_error), getString(R.string.error_code_limit_reached), getActivity());
                                break;
                            case 5:
                                UiHelper.showDialog(getString(R.string.dialog_success), getString(R.string.upgrade_trial_activated), getActivity());
                                break;
                            case 7:
                                UiHelper.showDialog(getString(R.string.dialog_success), getString(R.string.upgrade_pro_activated), getActivity());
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
