/*
 * Shows status values (app version, current IP address, SSID, and counts of commands received and
 * sent) plus link buttons to two external pages and the store. The version is set once in setupUI.
 * The other values are refreshed by a Runnable that reposts itself every second on a Handler bound
 * to the thread that ran onCreateView. onStart raises the flag and schedules the first pass after
 * 100 ms. onStop lowers it, so the loop ends after its next pass.
 */
package com.selsator.remoteinput.info;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsator.remoteinput.MobileApp;
import com.selsator.remoteinput.R;
import com.selsator.remoteinput.helper.DataHelper;
import com.selsator.remoteinput.network.NetworkHelper;

public class FragmentInfo extends Fragment {

    View infoFragment;
    MobileApp app;

    TextView infoAppVersion;
    TextView infoAppIP;
    TextView infoAppSSID;
    TextView infoCommandsCountReceived;
    TextView infoCommandsCountSent;

    Runnable updateRunnable;
    Handler updateHandler;
    /**
     * Read at the end of each pass of updateRunnable. While it is false, the runnable does not
     * reschedule itself.
     */
    Boolean shouldUpdateValues = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        app = ((MobileApp) getActivity().getApplication());

        infoFragment = inflater.inflate(R.layout.fragment_info, container, false);
        setupUI();

        app.getAnalytics().trackScreenView(getClass().getName());

        // The handler and runnable are created here, so onStart, which posts the runnable, depends
        // on onCreateView having run first.
        updateHandler = new Handler();
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                // Any exception from updateValues is swallowed, so one failed pass does not stop
                // the loop.
                try {
                    updateValues();
                } catch (Exception e) {
                    // ignore
                }

                // Pending posts of this runnable are removed before reposting, which keeps a
                // single chain even if onStart posted it again while an earlier chain was still
                // scheduled.
                updateHandler.removeCallbacks(this);
                if(shouldUpdateValues) {
                    updateHandler.postDelayed(this, 1000);
                }
            }
        };

        return infoFragment;
    }

    private void setupUI() {
        // app information
        infoAppVersion = (TextView) infoFragment.findViewById(R.id.infoAppVersion);
        // Set once here rather than on every update pass.
        infoAppVersion.setText(DataHelper.getAppVersion(app));

        infoAppIP = (TextView) infoFragment.findViewById(R.id.infoAppIP);
        infoAppSSID = (TextView) infoFragment.findViewById(R.id.infoAppSSID);
        infoCommandsCountReceived = (TextView) infoFragment.findViewById(R.id.infoCommandsCountReceived);
        infoCommandsCountSent = (TextView) infoFragment.findViewById(R.id.infoCommandsCountSent);

        // Links
        // Facebook
        infoFragment.findViewById(R.id.infoLinksFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.getNetwork().openWebsite("https://www.facebook.com/ExamplePage", getActivity());
            }
        });

        // Google
        infoFragment.findViewById(R.id.infoLinksGoogle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.getNetwork().openWebsite("https://plus.google.com/+ExamplePage/posts", getActivity());
            }
        });

        // Store
        infoFragment.findViewById(R.id.infoLinksStore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store link goes through the upgrades helper instead of openWebsite.
                app.getUpgrades().showInStore();
            }
        });
    }

    private void updateValues() {
        // A null address or SSID shows the localized unknown-status text rather than an empty
        // field.
        String appIp = app.getNetwork().getCurrentIpAddress();
        if (appIp != null) {
            infoAppIP.setText(app.getNetwork().getCurrentIpAddress());
        } else {
            infoAppIP.setText(getString(R.string.status_unknown));
        }

        String ssid = NetworkHelper.getCurrentSsid(app);
        if (ssid != null) {
            infoAppSSID.setText(NetworkHelper.getCurrentSsid(app));
        } else {
            infoAppSSID.setText(getString(R.string.status_unknown));
        }

        // The counters are read fresh from the network helper on every pass, and String.valueOf
        // turns them into display text.
        infoCommandsCountReceived.setText(String.valueOf(app.getNetwork().getCommandsReceived()));
        infoCommandsCountSent.setText(String.valueOf(app.getNetwork().getCommandsSent()));

    }

    @Override
    public void onStart() {
        super.onStart();
        shouldUpdateValues = true;
        updateHandler.postDelayed(updateRunnable, 100);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only clears the flag. A pass that is already posted still runs once, sees false and does
        // not reschedule.
        shouldUpdateValues = false;
    }

}
