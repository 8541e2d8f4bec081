/* Stand-in for the Google Play services client (see README.md): the real client is not served here. */
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Both this and setDryRun do nothing here, so no screen is ever reported on its own.
     */
    public void enableAutoActivityReports(Application application) {
    }

    public void setDryRun(boolean dryRun) {
    }

    public Tracker newTracker(String propertyId) {
        return new Tracker(propertyId);
    }
}
