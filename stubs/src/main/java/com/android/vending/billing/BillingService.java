/*
 * Stand-in for the store's in-app billing service (see README.md). It answers unpaid: no purchases and no prices,
 * until a test's own call gives it a purchase or a price.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each bind gets a new Billing with empty maps, so purchases and prices given through one binder
 * are gone on the next bind; the store keeps a user's purchases.
 */
public class BillingService extends Service {

    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

    @Override
    public IBinder onBind(Intent intent) {
        return new Billing(this);
    }

    public static class Billing extends IInAppBillingService.Stub {
        private final Context context;
        private final Map<String, String> purchases = new LinkedHashMap<>();
        private final Map<String, String> details = new LinkedHashMap<>();

        public Billing(Context context) {
            this.context = context;
        }

        /** For a test's own call only: the user owns this item. */
        public void addPurchase(String packageName, String sku) throws JSONException {
            // This purchase data carries no purchaseToken, purchaseTime or purchaseState, which
            // the store's purchase data has.
            purchases.put(sku, new JSONObject().put("orderId", "test." + sku).put("packageName", packageName)
                    .put("productId", sku).put("developerPayload", "").toString());
        }

        /** For a test's own call only: the store sells this item at this price. */
        public void setPrice(String sku, String price, long priceMicros, String currencyCode) throws JSONException {
            details.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                    .put("price_amount_micros", String.valueOf(priceMicros)).put("price_currency_code", currencyCode)
                    .toString());
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> list = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (details.containsKey(sku)) {
                    list.add(details.get(sku));
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("DETAILS_LIST", list);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            boolean owned = purchases.containsKey(sku);
            result.putInt("RESPONSE_CODE", owned ? 7 : details.containsKey(sku) ? 0 : 4);
            if (!owned && details.containsKey(sku)) {
                // One buy intent per item, each holding the newest developer payload.
                Intent buy = new Intent(ACTION_BUY).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
                result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(), buy,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(purchases.keySet()));
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases.values()));
            // The signature list stays empty even when purchases are listed, while the store gives
            // one signature per purchase; type and continuationToken are ignored, so all purchases
            // come back in one page.
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return result;
        }
    }
}
