/*
 * Lists the in-app purchases still on offer: the premium and ad-removal upgrades and any locked
 * remotes, each shown as an UpgradeIapItem. Without a billing service, it shows a toast and leaves
 * the list empty.
 */
package com.selsator.remoteinput.upgrade;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selsator.remoteinput.MobileApp;
import com.selsator.remoteinput.R;
import com.selsator.remoteinput.helper.UiHelper;
import com.selsator.remoteinput.remote.Remote;

public class FragmentUpgradeIap extends Fragment {

    View upgradeFragment;

    MobileApp app;

    LinearLayout containerUpgrades;

    public FragmentUpgradeIap() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (MobileApp)getActivity().getApplication(); // make app variable available
        upgradeFragment = inflater.inflate(R.layout.fragment_upgrade_iap, container, false);
        setupUI();
        app.getAnalytics().trackScreenView(getClass().getName());
        return upgradeFragment;
    }

    private void setupUI() {
        containerUpgrades = (LinearLayout)upgradeFragment.findViewById(R.id.upgradesContainer);
        refreshUpgradesList();
    }

    private void refreshUpgradesList() {
        // Clears the container first, so a repeated call does not add items twice.
        containerUpgrades.removeAllViews(); // get rid of old views

        if (app.getUpgrades().getBillingService() == null) {
            UiHelper.showToast(getString(R.string.error_iap_not_supported), getActivity());
        } else {
            // created upgrades that are not unlocked yet
            if (!app.getUpgrades().getPremiumUpgrade().isUnlocked(app) && app.getUpgrades().getPremiumUpgrade().getPrice() != null) {
                // An upgrade is listed only while it is not unlocked and has a non-null price, so
                // an item whose price is not yet known is left out.
                containerUpgrades.addView(new UpgradeIapItem(getActivity(), app.getUpgrades().getPremiumUpgrade()));
            }
            if (!app.getUpgrades().getRemoveAdsUpgrade().isUnlocked(app) && app.getUpgrades().getRemoveAdsUpgrade().getPrice() != null) {
                containerUpgrades.addView(new UpgradeIapItem(getActivity(), app.getUpgrades().getRemoveAdsUpgrade()));
            }
            // Locked remotes also need a non-null price and isIncluded to be true. They follow the
            // two upgrades, in the order getLockedRemotes returns them.
            for (Remote remote : app.getRemotes().getLockedRemotes(app)) {
                if (remote.getPrice() != null && remote.isIncluded()) {
                    containerUpgrades.addView(new UpgradeIapItem(getActivity(), remote));
                }
            }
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
