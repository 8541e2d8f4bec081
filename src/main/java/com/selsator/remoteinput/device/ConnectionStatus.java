/*
 * Defines integer connection states for a device and maps each state to an icon and a localized
 * label from the app resources. The numbers fall into two bands: values below 10 mean there is no
 * usable link, and values from 10 up mean the server has answered. shouldSetToAvailable depends on
 * that split.
 */
package com.selsator.remoteinput.device;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.selsator.remoteinput.R;

public class ConnectionStatus {

    /**
     * States 0 to 3 describe devices that have not answered or were dropped. The gap before 10
     * keeps them below the threshold that shouldSetToAvailable checks.
     */
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_SEARCHING = 1;
    public static final int STATUS_UNAVAILABLE = 2;
    public static final int STATUS_DISCONNECTED = 3;

    /**
     * States from 10 up mean the device has answered at least once. resetCommandsLost never lowers
     * a status in this band to available.
     */
    public static final int STATUS_AVAILABLE = 10;
    public static final int STATUS_AUTHENTICATING = 11;
    public static final int STATUS_CONNECTING = 12;
    public static final int STATUS_CONNECTED = 13;

    /**
     * Returns true only for states below STATUS_AVAILABLE. An acknowledged command therefore lifts
     * an unknown or unavailable device to available but leaves authenticating, connecting or
     * connected alone; for example, 2 gives true and 12 gives false.
     */
    public static boolean shouldSetToAvailable(int currentConnectionStatus) {
        if (currentConnectionStatus < STATUS_AVAILABLE) {
            return true;
        }
        return false;
    }

    /**
     * Looks the icon up through the activity's resources on every call. Any value outside the
     * eight constants, such as 5, falls through to the generic help icon.
     */
    public static Drawable getStatusIcon(int status, Activity activity) {
        Drawable drawable;
        switch (status) {
            case STATUS_UNKNOWN:
                drawable = activity.getResources().getDrawable(R.drawable.connection_unknown);
                break;
            case STATUS_SEARCHING:
                drawable = activity.getResources().getDrawable(R.drawable.connection_searching);
                break;
            case STATUS_UNAVAILABLE:
                drawable = activity.getResources().getDrawable(R.drawable.connection_unavailable);
                break;
            case STATUS_DISCONNECTED:
                drawable = activity.getResources().getDrawable(R.drawable.connection_disconnected);
                break;
            case STATUS_AVAILABLE:
                drawable = activity.getResources().getDrawable(R.drawable.connection_available);
                break;
            case STATUS_AUTHENTICATING:
                drawable = activity.getResources().getDrawable(R.drawable.connection_authenticating);
                break;
            case STATUS_CONNECTING:
                drawable = activity.getResources().getDrawable(R.drawable.connection_connecting);
                break;
            case STATUS_CONNECTED:
                drawable = activity.getResources().getDrawable(R.drawable.connection_connected);
                break;
            default:
                drawable = activity.getResources().getDrawable(R.drawable.ic_help_black_48dp);
                break;
        }
        return drawable;
    }

    /**
     * Unlike the icon lookup, an unrecognised status reuses the unknown label instead of a
     * separate fallback.
     */
    public static String getStatusText(int status, Activity activity) {
        String text;
        switch (status) {
            case STATUS_UNKNOWN:
                text = activity.getString(R.string.status_unknown);
                break;
            case STATUS_SEARCHING:
                text = activity.getString(R.string.status_searching);
                break;
            case STATUS_UNAVAILABLE:
                text = activity.getString(R.string.status_unavailable);
                break;
            case STATUS_DISCONNECTED:
                text = activity.getString(R.string.status_disconnected);
                break;
            case STATUS_AVAILABLE:
                text = activity.getString(R.string.status_available);
                break;
            case STATUS_AUTHENTICATING:
                text = activity.getString(R.string.status_authenticating);
                break;
            case STATUS_CONNECTING:
                text = activity.getString(R.string.status_connecting);
                break;
            case STATUS_CONNECTED:
                text = activity.getString(R.string.status_connected);
                break;
            default:
                text = activity.getString(R.string.status_unknown);
                break;
        }
        return text;
    }

}
