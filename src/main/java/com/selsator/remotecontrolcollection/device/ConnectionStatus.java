/*
 * Defines the integer connection states a device can be in, and maps each one to an icon and a
 * localized label for the UI. Device stores one of these values and forwards it to the two
 * lookups. shouldSetToAvailable relies on the numeric order: values below STATUS_AVAILABLE are
 * states that a successful reply may raise to available.
 */
package com.selsator.remotecontrolcollection.device;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.selsator.remotecontrolcollection.R;

public class ConnectionStatus {

    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_SEARCHING = 1;
    public static final int STATUS_UNAVAILABLE = 2;
    public static final int STATUS_DISCONNECTED = 3;
    /**
     * The gap between 3 and 10 matters: shouldSetToAvailable compares with less-than, so any new
     * state placed below 10 would be promoted to available on a successful send.
     */
    public static final int STATUS_AVAILABLE = 10;
    public static final int STATUS_AUTHENTICATING = 11;
    public static final int STATUS_CONNECTING = 12;
    public static final int STATUS_CONNECTED = 13;

    /**
     * True for unknown, searching, unavailable and disconnected. For example, DISCONNECTED (3)
     * gives true, while CONNECTING (12) gives false, so an ongoing connect is left alone.
     */
    public static boolean shouldSetToAvailable(int status) {
        return status < STATUS_AVAILABLE;
    }

    public static Drawable getStatusIcon(int status, Activity activity) {
        switch (status) {
            case STATUS_UNKNOWN:
                return activity.getResources().getDrawable(R.drawable.connection_unknown);
            case STATUS_SEARCHING:
                return activity.getResources().getDrawable(R.drawable.connection_searching);
            case STATUS_UNAVAILABLE:
                return activity.getResources().getDrawable(R.drawable.connection_unavailable);
            case STATUS_DISCONNECTED:
                return activity.getResources().getDrawable(R.drawable.connection_disconnected);
            case STATUS_AVAILABLE:
                return activity.getResources().getDrawable(R.drawable.connection_available);
            case STATUS_AUTHENTICATING:
                return activity.getResources().getDrawable(R.drawable.connection_authenticating);
            case STATUS_CONNECTING:
                return activity.getResources().getDrawable(R.drawable.connection_connecting);
            case STATUS_CONNECTED:
                return activity.getResources().getDrawable(R.drawable.connection_connected);
        }
        // Values outside the eight constants fall through to the generic help icon instead of
        // failing.
        return activity.getResources().getDrawable(R.drawable.ic_help_black_48dp);
    }

    public static String getStatusText(int status, Activity activity) {
        switch (status) {
            case STATUS_UNKNOWN:
                return activity.getString(R.string.status_unknown);
            case STATUS_SEARCHING:
                return activity.getString(R.string.status_searching);
            case STATUS_UNAVAILABLE:
                return activity.getString(R.string.status_unavailable);
            case STATUS_DISCONNECTED:
                return activity.getString(R.string.status_disconnected);
            case STATUS_AVAILABLE:
                return activity.getString(R.string.status_available);
            case STATUS_AUTHENTICATING:
                return activity.getString(R.string.status_authenticating);
            case STATUS_CONNECTING:
                return activity.getString(R.string.status_connecting);
            case STATUS_CONNECTED:
                return activity.getString(R.string.status_connected);
        }
        // Unrecognised values reuse the unknown label, so callers always get displayable text.
        return activity.getString(R.string.status_unknown);
    }

}
