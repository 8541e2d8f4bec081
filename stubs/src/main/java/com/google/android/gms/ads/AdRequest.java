/* Stand-in for the Google Play services client (see README.md): the real client is not served here. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Every request built here ends in no fill, where the real client would fetch an ad.
 */
public class AdRequest {

    /** The answer to every request here: no ad is there to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /** Tells the listener, on the main thread, that no ad was loaded. */
    void answer(final AdListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            });
        }
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
