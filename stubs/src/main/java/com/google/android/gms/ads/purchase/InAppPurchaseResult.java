/* Stand-in for the Google Play services client (see README.md): the real client is not served here. */
package com.google.android.gms.ads.purchase;

import android.content.Intent;

/** The result of a purchase started from an ad. */
public interface InAppPurchaseResult {
    int getResultCode();

    String getProductId();

    Intent getPurchaseData();

    void finishPurchase();
}
