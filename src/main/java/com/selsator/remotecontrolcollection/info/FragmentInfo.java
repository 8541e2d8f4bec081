/*
 * Displays live status: the app version, the current IP address, the Wi-Fi SSID and the counts of
 * commands received and sent, plus social and store links. The version is written once in setupUI.
 * The other four fields are refreshed by a Runnable that reposts itself on a Handler every second.
 * onStart starts that loop and onStop ends it through the shouldUpdateValues flag, so polling runs
 * only while the fragment is started.
 */
package com.selsator.remotecontrolcollection.info;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.network.NetworkHelper;

public class FragmentInfo extends Fragment {

    MobileApp app;

    View infoFragment;
    TextView infoAppVersion, infoAppIP, infoAppSSID, infoCommandsCountReceived, infoCommandsCountSent;

    /**
     * Created without a Looper argument, so it posts to the thread that created it, the UI thread,
     * where the text views may be changed.
     */
    Handler updateHandler;
    Runnable updateRunnable;
    /**
     * Read on every tick; once it is false, the running tick finishes its update but posts no
     * further tick.
     */
    Boolean shouldUpdateValues = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        app = (MobileApp) getActivity().getApplication();

        infoFragment = inflater.inflate(R.layout.fragment_info, container, false);

        setupUI();

        app.getAnalytics().trackScreenView(getClass().getName());

        updateHandler = new Handler();
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                // A failed refresh is swallowed so the loop keeps going, and the next tick tries
                // again.
                try {
                    updateValues();
                } catch (Exception e) {
                    // ignored, values are refreshed on the next run
                }

                // Removes any other pending copy of this runnable before rescheduling, so repeated
                // onStart calls cannot stack into parallel loops.
                updateHandler.removeCallbacks(updateRunnable);
                if (shouldUpdateValues) {
                    updateHandler.postDelayed(this, 1000);
                }
            }
        };

        return infoFragment;
    }

    private void setupUI() {
        infoAppVersion = (TextView) infoFragment.findViewById(R.id.infoAppVersion);
        // The version does not change while the app runs, so it is written once here rather than
        // on every tick.
        infoAppVersion.setText(DataHelper.getAppVersion(app));

        infoAppIP = (TextView) infoFragment.findViewById(R.id.infoAppIP);
        infoAppSSID = (TextView) infoFragment.findViewById(R.id.infoAppSSID);
        infoCommandsCountReceived = (TextView) infoFragment.findViewById(R.id.infoCommandsCountReceived);
        infoCommandsCountSent = (TextView) infoFragment.findViewById(R.id.infoCommandsCountSent);

        infoFragment.findViewById(R.id.infoLinksFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkHelper.openWebsite("https://www.facebook.com/ExamplePage", getActivity());
            }
        });
        infoFragment.findViewById(R.id.infoLinksGoogle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkHelper.openWebsite("https://plus.google.com/+ExamplePage/posts", getActivity());
            }
        });
        infoFragment.findViewById(R.id.infoLinksStore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store row goes through the application's upgrades object instead of opening
                // a fixed address.
                app.getUpgrades().showInStore();
            }
        });
    }

    private void updateValues() {
        String appIp = app.getNetwork().getCurrentIpAddress();
        // A null address shows the "unknown" status string rather than empty text; the SSID below
        // is handled the same way.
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
        // The counters come from the application's network object and are shown as plain decimal
        // numbers.
        infoCommandsCountReceived.setText(String.valueOf(app.getNetwork().getCommandsReceived()));
        infoCommandsCountSent.setText(String.valueOf(app.getNetwork().getCommandsSent()));
    }

    @Override
    public void onStart() {
        super.onStart();
        shouldUpdateValues = true;
        // The first tick comes after 100 ms, and later ticks follow every 1000 ms while the flag
        // stays true.
        updateHandler.postDelayed(updateRunnable, 100);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only clears the flag; a tick that is already queued still runs once, updates the views
        // and then stops.
        shouldUpdateValues = false;
    }
}
