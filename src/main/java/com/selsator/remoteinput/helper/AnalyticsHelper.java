/*
 * Lazily creates and caches Google Analytics trackers, one per enum key, and sends screen views,
 * events and raw hit maps through them. Each tracker's first request also configures the shared
 * GoogleAnalytics instance.
 */
package com.selsator.remoteinput.helper;

import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.selsator.remoteinput.MobileApp;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsHelper {

    // The following line should be changed to include the correct property id.
    public static String PROPERTY_ID = "UA-00000000-0";
    /**
     * Filled lazily by getTracker, whose synchronized modifier guards concurrent first access for
     * the same key.
     */
    HashMap<RemoteControlTracker, Tracker> mTrackers = new HashMap<RemoteControlTracker, Tracker>();

    private MobileApp app;

    public AnalyticsHelper(MobileApp app) {
        this.app = app;
    }

    synchronized public Tracker getTracker(RemoteControlTracker trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(app);
            // Re-applied on the first request for each key, with the same settings every time.
            analytics.getLogger().setLogLevel(Logger.LogLevel.INFO);
            analytics.enableAutoActivityReports(app);
            analytics.setDryRun(false);


            // All three keys use the same property id; only APP_TRACKER also enables
            // advertising-id collection.
            Tracker tracker = null;
            if (trackerId == RemoteControlTracker.APP_TRACKER) {
                tracker = analytics.newTracker(PROPERTY_ID);
                tracker.enableAdvertisingIdCollection(true);

            } else if (trackerId == RemoteControlTracker.GLOBAL_TRACKER) {
                tracker = analytics.newTracker(PROPERTY_ID);

            } else if (trackerId == RemoteControlTracker.ECOMMERCE_TRACKER) {
                tracker = analytics.newTracker(PROPERTY_ID);

            }
            mTrackers.put(trackerId, tracker);
        }
        return mTrackers.get(trackerId);
    }

    public void trackScreenView(String screenName) {
        try {
            // Keeps only the text after the last dot, so "com.example.MainActivity" is sent as
            // "MainActivity".
            if (screenName.contains(".")) {
                screenName = screenName.substring(screenName.lastIndexOf(".") + 1);
            }
            Tracker t = getTracker(RemoteControlTracker.APP_TRACKER);

            t.setScreenName(screenName);
            t.send(new HitBuilders.AppViewBuilder().build());
        } catch (Exception ex) {
            Log.e("rcc", "Unable to track screen view");
        }
    }

    public void trackEvent(String category, String action, String label, Long value) {

        try {
            Tracker t = getTracker(RemoteControlTracker.APP_TRACKER);

            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label);

            // A value of 0 is left off the hit. A null value fails on unboxing with
            // NullPointerException, which the catch below logs.
            if (value != 0) {
                event.setValue(value);
            }
            t.send(event.build());
        } catch (Exception ex) {
            Log.e("rcc", "Unable to track event");
        }
    }

    public void sendData(Map<String, String> data) {
        Tracker t = getTracker(
                RemoteControlTracker.APP_TRACKER);

        // Unlike the track methods, there is no catch here, so send failures reach the caller.
        t.send(data);
    }

    public void sendEcommerceData(Map<String, String> data) {
        Tracker t = getTracker(
                RemoteControlTracker.APP_TRACKER);
        Tracker tEcommerce = getTracker(RemoteControlTracker.ECOMMERCE_TRACKER);

        // The same map goes to both trackers, so each ecommerce hit is sent twice under the same
        // property id.
        t.send(data);
        tEcommerce.send(data);
    }


    public enum RemoteControlTracker {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

}
