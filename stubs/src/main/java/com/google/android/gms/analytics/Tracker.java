/* Stand-in for the Google Play services client (see README.md): the real client is not served here. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** Sends no hit anywhere: each hit is only written to the log. */
public class Tracker {

    private final String propertyId;
    private String screenName;

    Tracker(String propertyId) {
        this.propertyId = propertyId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * No advertising id is collected here, whatever the flag.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new HashMap<>(hit);
        if (screenName != null) {
            params.put("cd", screenName);
        }
        Log.v("Tracker", propertyId + " hit not sent: " + params);
    }
}
