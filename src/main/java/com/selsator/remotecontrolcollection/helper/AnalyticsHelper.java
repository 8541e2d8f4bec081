/*
 * Lazily creates one Google Analytics tracker per RemoteControlTracker key and caches it in
 * mTrackers. Screen views, events and raw hit maps go through the app tracker, and ecommerce hits
 * also go to the ecommerce tracker.
 */
package com.selsator.remotecontrolcollection.helper;

import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.selsator.remotecontrolcollection.MobileApp;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsHelper {

    private MobileApp app;

    public enum RemoteControlTracker {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    HashMap<RemoteControlTracker, Tracker> mTrackers = new HashMap<RemoteControlTracker, Tracker>();
    /**
     * Public and not final; every tracker is created from its current value, so a change only
     * affects keys not yet cached.
     */
    public static String PROPERTY_ID = "UA-XXXXXXXX-X";

    public AnalyticsHelper(MobileApp app){
        this.app = app;
    }

    /**
     * Synchronized so that two first calls for one key cannot both build a tracker. The
     * GoogleAnalytics singleton is configured again each time a new key is first requested. Only
     * APP_TRACKER enables advertising id collection, though all three use PROPERTY_ID.
     */
    public synchronized Tracker getTracker(RemoteControlTracker trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(app);
            analytics.getLogger().setLogLevel(Logger.LogLevel.INFO);
            analytics.enableAutoActivityReports(app);
            analytics.setDryRun(false);

            Tracker t = null;
            if (trackerId == RemoteControlTracker.APP_TRACKER) {
                t = analytics.newTracker(PROPERTY_ID);
                t.enableAdvertisingIdCollection(true);
            } else if (trackerId == RemoteControlTracker.GLOBAL_TRACKER) {
                t = analytics.newTracker(PROPERTY_ID);
            } else if (trackerId == RemoteControlTracker.ECOMMERCE_TRACKER) {
                t = analytics.newTracker(PROPERTY_ID);
            }

            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

    public void trackScreenView(String screenName){
        try {
            String shortName = screenName;
            // Keeps the part after the last dot, so a class name such as com.example.MainActivity
            // is reported as MainActivity.
            if (screenName.contains(".")){
                shortName = screenName.substring(screenName.lastIndexOf(".") + 1, screenName.length());
            }
            Tracker appTracker = getTracker(RemoteControlTracker.APP_TRACKER);
            appTracker.setScreenName(shortName);
            appTracker.send(new HitBuilders.AppViewBuilder().build());
        } catch (Exception e){
            Log.e("rcc", "Unable to track screen view");
        }
    }

    public void trackEvent(String category, String action, String label, Long value){
        try {
            Tracker appTracker = getTracker(RemoteControlTracker.APP_TRACKER);
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label);
            // A value of 0 is left off the hit; a null value fails on unboxing here and, like any
            // other failure, is only logged.
            if (value != 0){
                eventBuilder.setValue(value);
            }
            appTracker.send(eventBuilder.build());
        } catch (Exception e){
            Log.e("rcc", "Unable to track event");
        }
    }

    /**
     * Unlike the track methods, this and sendEcommerceData have no catch, so tracker failures
     * reach the caller.
     */
    public void sendData(Map<String,String> data){
        Tracker appTracker = getTracker(RemoteControlTracker.APP_TRACKER);
        appTracker.send(data);
    }

    public void sendEcommerceData(Map<String,String> data){
        Tracker appTracker = getTracker(RemoteControlTracker.APP_TRACKER);
        Tracker ecommerceTracker = getTracker(RemoteControlTracker.ECOMMERCE_TRACKER);
        appTracker.send(data);
        ecommerceTracker.send(data);
    }

}
