/* Stand-in for the Google Play services client (see README.md): the real client is not served here. */
package com.google.android.gms.common;

/**
 * Only the code is kept here, with no getter and no resolution.
 */
public class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
