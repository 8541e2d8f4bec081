/*
 * Shows the upgrade menu as two cards, each of which swaps the main content for a detail screen:
 * one for in-app purchases and one for unlock codes. The purchase card is hidden when the app has
 * no billing service.
 */
package com.selsator.remoteinput.upgrade;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsator.remoteinput.MainActivity;
import com.selsator.remoteinput.MobileApp;
import com.selsator.remoteinput.R;
import com.selsator.remoteinput.helper.UiHelper;

public class FragmentUpgrade extends Fragment {

    View upgradeFragment;
    View cardIap;
    View cardCode;

    MobileApp app;

    public FragmentUpgrade() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // app must be set before setupUI, which reads the billing service through it.
        app = (MobileApp)getActivity().getApplication(); // make app variable available
        upgradeFragment = inflater.inflate(R.layout.fragment_upgrade, container, false);
        setupUI();
        app.getAnalytics().trackScreenView(getClass().getName());
        return upgradeFragment;
    }

    private void setupUI() {
        cardIap = upgradeFragment.findViewById(R.id.upgradeCardIap);
        cardCode = upgradeFragment.findViewById(R.id.upgradeCardCode);

        // Each click shows a new detail fragment and records the upgrade item as the last
        // navigation choice. The casts require the host activity to be MainActivity.
        cardIap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).showContentFragment(new FragmentUpgradeIap(), true);
                ((MainActivity)getActivity()).setLastNavigationId(R.id.mainNavigationItemUpgrade);
            }
        });

        cardCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).showContentFragment(new FragmentUpgradeCode(), true);
                ((MainActivity)getActivity()).setLastNavigationId(R.id.mainNavigationItemUpgrade);
            }
        });

        if (app.getUpgrades().getBillingService() == null) {
            cardIap.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time this screen resumes, it turns full screen off and unlocks the orientation.
        UiHelper.toggleFullScreen(false, getActivity());
        UiHelper.unlockScreenOrientation(getActivity());
    }
}
