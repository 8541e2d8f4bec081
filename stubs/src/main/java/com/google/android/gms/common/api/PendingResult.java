/* Stand-in for the Google Play services client (see README.md): the real client is not served here. */
package com.google.android.gms.common.api;

/** A result that is already there: await returns it at once. */
public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Only await exists here; no result callback can be set.
     */
    public R await() {
        return result;
    }
}
