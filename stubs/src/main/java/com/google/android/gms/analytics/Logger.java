/* Stand-in for the Google Play services client (see README.md): the real client is not served here. */
package com.google.android.gms.analytics;

public class Logger {

    public interface LogLevel {
        int VERBOSE = 0;
        int INFO = 1;
        int WARNING = 2;
        int ERROR = 3;
    }

    /**
     * The level is stored but never read, so it filters nothing.
     */
    private int logLevel = LogLevel.WARNING;

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }
}
