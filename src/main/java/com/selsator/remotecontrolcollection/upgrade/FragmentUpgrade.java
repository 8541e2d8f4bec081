/*
 * Shows the upgrade menu with two cards, one opening the in-app purchase screen and the other the
 * unlock-code screen, both through MainActivity. The purchase card is hidden when the upgrades
 * object has no billing service.
 */
package com.selsator.remotecontrolcollection.upgrade;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsator.remotecontrolcollection.MainActivity;
import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.helper.UiHelper;

public class FragmentUpgrade extends Fragment {

    MobileApp app;
    View upgradeFragment;

    View cardIap;
    View cardCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application is cast to MobileApp and, in the click handlers, the activity to
        // MainActivity, so the fragment must be hosted by those.
        app = (MobileApp) getActivity().getApplication();
        upgradeFragment = inflater.inflate(R.layout.fragment_upgrade, container, false);

        setupUI();

        app.getAnalytics().trackScreenView(getClass().getName());
        return upgradeFragment;
    }

    private void setupUI() {
        cardIap = upgradeFragment.findViewById(R.id.upgradeCardIap);
        cardCode = upgradeFragment.findViewById(R.id.upgradeCardCode);

        // Both cards replace the content with a new fragment and record the upgrade navigation
        // item as the last navigation id.
        cardIap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).showContentFragment(new FragmentUpgradeIap(), true);
                ((MainActivity) getActivity()).setLastNavigationId(R.id.mainNavigationItemUpgrade);
            }
        });
        cardCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).showContentFragment(new FragmentUpgradeCode(), true);
                ((MainActivity) getActivity()).setLastNavigationId(R.id.mainNavigationItemUpgrade);
            }
        });

        // Hides the card rather than disabling it, so with no billing service only the code card
        // remains.
        if (app.getUpgrades().getBillingService() == null) {
            cardIap.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not only on creation, so returning to this screen also restores
        // the normal window and free rotation.
        UiHelper.toggleFullScreen(false, getActivity());
        UiHelper.unlockScreenOrientation(getActivity());
    }

}
