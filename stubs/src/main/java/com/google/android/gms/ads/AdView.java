/* Stand-in for the Google Play services client (see README.md): the real client is not served here. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A banner that stays empty: each request ends in onAdFailedToLoad with no fill, on the main thread. */
public class AdView extends View {

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Loading here needs no ad size or ad unit id, which the real banner requires first.
     */
    public void loadAd(AdRequest request) {
        request.answer(adListener);
    }
}
