/* Stand-in for the Google Play services client (see README.md): the real client is not served here. */
package com.google.android.gms.common.api;

/**
 * Only success or failure is kept, with no status code.
 */
public class Status {

    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
