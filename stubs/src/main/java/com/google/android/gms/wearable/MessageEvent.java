/* Stand-in for the Google Play services client (see README.md): the real client is not served here. */
package com.google.android.gms.wearable;

/**
 * Lacks the real interface's getSourceNodeId and getRequestId.
 */
public interface MessageEvent {
    String getPath();

    byte[] getData();
}
