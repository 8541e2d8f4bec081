/*
 * Shows the upgrades that can still be bought as a list of UpgradeIapItem rows. onCreateView takes
 * the MobileApp from the hosting activity, inflates the layout and calls setupUI, which finds the
 * list container and fills it through refreshUpgradesList. The screen view is then reported to
 * analytics. The list is rebuilt from scratch on each refresh and holds only upgrades that are
 * still locked and have a price.
 */
package com.selsator.remotecontrolcollection.upgrade;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.helper.UiHelper;
import com.selsator.remotecontrolcollection.remote.Remote;

public class FragmentUpgradeIap extends Fragment {

    MobileApp app;
    View upgradeFragment;

    LinearLayout containerUpgrades;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        app = (MobileApp) getActivity().getApplication();
        upgradeFragment = inflater.inflate(R.layout.fragment_upgrade_iap, container, false);
        setupUI();

        app.getAnalytics().trackScreenView(getClass().getName());
        return upgradeFragment;
    }

    private void setupUI() {
        containerUpgrades = (LinearLayout) upgradeFragment.findViewById(R.id.upgradesContainer);
        refreshUpgradesList();
    }

    /**
     * Clears the container first so rows are never duplicated. Without a billing service it shows
     * an error toast and leaves the list empty. A null price marks an upgrade that cannot be
     * offered, so such entries get no row; the premium and remove-ads upgrades are passed to
     * UpgradeIapItem as Remote instances.
     */
    private void refreshUpgradesList() {
        containerUpgrades.removeAllViews();

        if (app.getUpgrades().getBillingService() == null){
            UiHelper.showToast(getString(R.string.error_iap_not_supported), getActivity());
            return;
        }

        if (!app.getUpgrades().getPremiumUpgrade().isUnlocked(app) && app.getUpgrades().getPremiumUpgrade().getPrice() != null){
            containerUpgrades.addView(new UpgradeIapItem(getActivity(), app.getUpgrades().getPremiumUpgrade()));
        }

        if (!app.getUpgrades().getRemoveAdsUpgrade().isUnlocked(app) && app.getUpgrades().getRemoveAdsUpgrade().getPrice() != null){
            containerUpgrades.addView(new UpgradeIapItem(getActivity(), app.getUpgrades().getRemoveAdsUpgrade()));
        }

        // Remote upgrades also need isIncluded() to be true before they get a row.
        for (Remote remoteUpgrade : app.getRemotes().getLockedRemotes(app)){
            if (remoteUpgrade.getPrice() != null && remoteUpgrade.isIncluded()){
                containerUpgrades.addView(new UpgradeIapItem(getActivity(), remoteUpgrade));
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
