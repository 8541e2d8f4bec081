/* Stand-in for the Google Play services client (see README.md): the real client is not served here. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.purchase.PlayStorePurchaseListener;

/** No ad ever loads: each request ends in onAdFailedToLoad with no fill, on the main thread. */
public class InterstitialAd {

    private AdListener adListener;
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * The listener and key are dropped, so no purchase ever starts from this ad.
     */
    public void setPlayStorePurchaseParams(PlayStorePurchaseListener listener, String publicKey) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Loading works here even with no ad unit id set; adUnitId is never read.
     */
    public void loadAd(AdRequest request) {
        request.answer(adListener);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
