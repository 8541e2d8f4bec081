/*
 * Tracks what the user has unlocked from two sources: unlock codes checked by a web service and
 * kept in preferences, and in-app purchases read through the IInAppBillingService interface. Both
 * paths end in setUnlocked calls on Remote objects, either for single SKUs or for all locked
 * remotes, and set status flags that the rest of the app reads through the getters. Code checks
 * run on a new thread and report a CODE_RESULT_* value through the caller's Handler under
 * KEY_CODE_RESULT. The billing service and the two upgrade remotes must be set before
 * restorePurchases or any purchase parsing runs.
 */
package com.selsator.remoteinput.helper;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.purchase.InAppPurchaseResult;
import com.google.android.gms.analytics.HitBuilders;
import com.selsator.remoteinput.MobileApp;
import com.selsator.remoteinput.R;
import com.selsator.remoteinput.network.NetworkHelper;
import com.selsator.remoteinput.remote.Remote;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeHelper {

    /**
     * Bundle key under which every code check reports its CODE_RESULT_* value to the callback
     * Handler.
     */
    public final static String KEY_CODE_RESULT = "code_result";

    /**
     * The billing service's success code, used by onInAppPurchaseFinished; parsePurchases and
     * parseSkuDetails compare against the literal 0.
     */
    public final static int BILLING_RESPONSE_RESULT_OK = 0;

    /**
     * Outcomes of a code check; restoreUnlockCodes treats a missing key, read as -1, as no
     * outcome.
     */
    public final static int CODE_RESULT_INVALID = 0;
    public final static int CODE_RESULT_CODE_EXPIRED = 1;
    public final static int CODE_RESULT_TRIAL_USED = 2;
    public final static int CODE_RESULT_LIMIT_REACHED = 3;
    public final static int CODE_RESULT_TRIAL_EXPIRED = 4;
    public final static int CODE_RESULT_TRIAL_ACTIVATED = 5;
    public final static int CODE_RESULT_TRIAL_REACTIVATED = 6;
    public final static int CODE_RESULT_PRO_ACTIVATED = 7;
    public final static int CODE_RESULT_ERROR = 8;

    /**
     * isValidUnlockCode requires strictly more characters than this, so an accepted code is at
     * least 7 long.
     */
    public final static int MINUMUM_CODE_LENGTH = 6;

    /**
     * Billing service connection, null until setBillingService is called.
     */
    IInAppBillingService mService;

    MobileApp app;

    /**
     * Remotes for the pro and remove-ads SKUs, kept apart from the remotes list; purchase and SKU
     * parsing use them directly, so they must be set first.
     */
    Remote premiumUpgrade;
    Remote removeAdsUpgrade;

    /**
     * Status flags exposed through the getters; they are Boolean wrappers but are only ever
     * assigned true or false here.
     */
    Boolean hasRestoredPurchases = false;
    Boolean hasRestoredUnlockCodes = false;
    Boolean hasPurchasedAnUpgrade = false;
    Boolean hasActiveUnlockCode = false;
    /**
     * Days of trial left: the full limit on activation, recomputed from the stored date on
     * restore, and 0 until one of those runs.
     */
    long trialDaysLeft = 0;

    public UpgradeHelper(MobileApp app) {
        this.app = app;
    }

    public void restoreUnlockCodes() {
        Log.d("rcc", "Restoring unlock codes");

        // Both the registration date and the stored encrypted reply must exist for a restore; if
        // either is missing there is no active code.
        String codeRegistered = DataHelper.getPreference("code_registered", app);
        String codeResult = DataHelper.getPreference("code", app);

        if (codeRegistered == null || codeResult == null) {
            hasActiveUnlockCode = false;
            // Marked as restored even when nothing was stored, so getHasRestoredUnlockCodes turns
            // true on this path too.
            hasRestoredUnlockCodes = true;
            return;
        }

        // The handler runs on the main looper, so it can show the toast directly.
        Handler callbackHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // A message without KEY_CODE_RESULT reads as -1 here and is ignored, as happens
                // when parseCodeResult hit an exception.
                int code_result = m.getData().getInt(KEY_CODE_RESULT, -1);
                if (code_result > -1) {

                    switch (code_result) {
                        // Only an expired trial gets a message to the user; every other outcome is
                        // tracked under the code-active label.
                        case CODE_RESULT_TRIAL_EXPIRED:
                            app.getAnalytics().trackEvent("upgrade", "restoring code", "trial expired", 0L);
                            UiHelper.showToast(app.getString(R.string.error_trial_expired), app.getContextActivity());
                            break;

                        default:
                            app.getAnalytics().trackEvent("upgrade", "restoring code", "code active", 0L);
                            break;
                    }

                }
            }
        };

        // restore=true skips the tag match and re-registration, and instead recomputes the trial
        // window from the stored date.
        parseCodeResult(codeResult, true, callbackHandler);
    }

    public static boolean isValidUnlockCode(String unlockCode) {
        // Only the length is checked: null, or 6 characters or fewer, is rejected.
        if (unlockCode == null) {
            return false;
        } else if (unlockCode.length() <= MINUMUM_CODE_LENGTH) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Random even number from 0 to 384, sent with each check; parseCodeResult accepts a reply
     * whose tag t gives (t - 1) * 2 equal to it.
     */
    public long purchase_request_tag;
    public void activateUnlockCode(String unlockCode, Handler callbackHandler) {
        // The code is trimmed and upper-cased first, so the value sent, tracked and stored is
        // normalised; a null code throws here on the caller's thread.
        unlockCode = unlockCode.trim();
        unlockCode = unlockCode.toUpperCase();
        app.getAnalytics().trackEvent("upgrade", "activating code", unlockCode, 0L);
        final String url_unlockCode = unlockCode;
        final Handler url_callbackHandler = callbackHandler;
        // The web request runs off the main thread, and the outcome reaches the caller only
        // through its Handler, sent by parseCodeResult.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // A new tag is drawn for every request, so parseCodeResult compares each reply
                    // against the latest tag only; the tag travels encrypted in the query string.
                    purchase_request_tag = Math.round(192.0 * Math.random()) * 2L;
                    String device_id = DataHelper.getDeviceId(app);
                    String url = "http://codes.remote-app.example/php/validatecode.php?code=" + url_unlockCode;
                    url += "&id=" + device_id;
                    url += "&tag=" + DataHelper.encrypt(String.valueOf(purchase_request_tag), "TAG_KEY_PLACEHOLDER");
                    Log.d("rcc", "Checking code " + url_unlockCode + " for device id: " + device_id);

                    // A null response becomes CODE_RESULT_ERROR in parseCodeResult.
                    String web_response = NetworkHelper.getWebRequest(url);
                    parseCodeResult(web_response, false, url_callbackHandler);

                } catch (Exception e) {
                }
            }
        };
        thread.start();
    }

    String codeAppOfTheDay = "APPOFTHEDAY";
    /**
     * A raw reply that parseCodeResult accepts without a tag match; it is compared verbatim
     * against the undecrypted response.
     */
    String codeResultAppOfTheDay = "aXJiVGpya2xyb2BRa2JkbmNkYmZlZGVWZV1ZZGo=";
    /**
     * Turns a raw service reply into a CODE_RESULT_* message: four fixed strings map straight to
     * outcomes, and anything else is decrypted and split into fields. It always sends exactly one
     * message to callbackHandler and sets hasRestoredUnlockCodes on every path; after an exception
     * the bundle may carry no result at all.
     */
    public void parseCodeResult(String web_response, boolean restore, Handler callbackHandler) {
        Message callbackMessage = new Message();
        Bundle callbackData = new Bundle();
        try {
            Log.d("rcc", "Parsing code result: " + web_response);
            String temp;
            if (web_response != null) {
                if (web_response.equals("error")) {
                    callbackData.putInt(KEY_CODE_RESULT, CODE_RESULT_ERROR);
                } else if (web_response.equals("code overused")) {
                    callbackData.putInt(KEY_CODE_RESULT, CODE_RESULT_LIMIT_REACHED);
                } else if (web_response.equals("code expired")) {
                    callbackData.putInt(KEY_CODE_RESULT, CODE_RESULT_CODE_EXPIRED);
                } else if (web_response.equals("trial used")) {
                    callbackData.putInt(KEY_CODE_RESULT, CODE_RESULT_TRIAL_USED);
                } else {
                    // Decrypted result is a list of fields separated by ", "
                    temp = DataHelper.decrypt(web_response, "RESULT_KEY_PLACEHOLDER");

                    // Each step takes the text up to the next comma, then skips the comma and the
                    // space after it: for "a, b, c, d, e" the fields are a, b, c and d, and the
                    // tag is e. A reply with fewer than four commas throws and lands in the catch.
                    String code_customer_id = temp.substring(0, temp.indexOf(","));
                    temp = temp.substring(temp.indexOf(",") + 2);

                    String code_customer_limit = temp.substring(0, temp.indexOf(","));
                    temp = temp.substring(temp.indexOf(",") + 2);

                    String code_last_used_with_id = temp.substring(0, temp.indexOf(","));
                    temp = temp.substring(temp.indexOf(",") + 2);

                    String code_feature = temp.substring(0, temp.indexOf(","));
                    temp = temp.substring(temp.indexOf(",") + 2);

                    // The tag is everything after the fourth separator, so Integer.valueOf throws
                    // if any other text follows it.
                    String result_tag = temp;

                    int p_tag = Integer.valueOf(result_tag);
                    // A reply is accepted when restoring, when its tag matches (sent tag 84 needs
                    // t = 43, because (43 - 1) * 2 = 84), or when the raw reply equals the fixed
                    // string above.
                    if (restore || (p_tag - 1) * 2 == purchase_request_tag || web_response.equals(codeResultAppOfTheDay)) {

                            Log.d("rcc", "Result is valid");
                            // Dates are kept as yyyy-MM-dd text, and the restore path parses the
                            // same pattern back.
                            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
                            Date date_now = Calendar.getInstance().getTime();

                            // A feature field of exactly "1" is a permanent unlock with no expiry;
                            // anything else is a trial whose day count follows the first ';'.
                            if (code_feature.equals("1")) {
                                Log.d("rcc", "Activating pro version");

                                // Only a fresh activation is saved; a restore keeps the stored
                                // date and reply, so the registration date is never moved forward.
                                if (!restore) {
                                    String date_registered = dateformat.format(date_now);
                                    DataHelper.setPreference("code_registered", date_registered, app);
                                    DataHelper.setPreference("code", web_response, app);
                                }
                                unlockAllRemotes();
                                hasActiveUnlockCode = true;
                                callbackData.putInt(KEY_CODE_RESULT, CODE_RESULT_PRO_ACTIVATED);

                            } else {
                                // indexOf gives -1 when there is no ';', so the whole field is
                                // used: "2;14" and "14" both give 14.
                                temp = code_feature.substring(code_feature.indexOf(";") + 1);
                                String code_limit = temp;

                                if (!restore) {
                                    // Code is being validated, register it
                                    String date_registered = dateformat.format(date_now);
                                    DataHelper.setPreference("code_registered", date_registered, app);
                                    DataHelper.setPreference("code", web_response, app);
                                    hasActiveUnlockCode = true;
                                    Log.d("rcc", "Trial activated");
                                    // On activation the full limit counts as the days left.
                                    trialDaysLeft = Long.valueOf(code_limit);

                                    unlockAllRemotes();
                                    callbackData.putInt(KEY_CODE_RESULT, CODE_RESULT_TRIAL_ACTIVATED);
                                } else {
                                    // Code has to be restored
                                    String date_registered_string = DataHelper.getPreference("code_registered", app);
                                    // Parsing gives midnight of the registration day, so the
                                    // expiry is that midnight plus the limit in days.
                                    Date date_registered = dateformat.parse(date_registered_string);

                                    Calendar date_expired_cal = Calendar.getInstance();
                                    date_expired_cal.setTime(date_registered);
                                    date_expired_cal.add(Calendar.DATE, Integer.parseInt(code_limit));
                                    Date date_expired = date_expired_cal.getTime();

                                    // date_now includes the time of day, so with a registration on
                                    // day D and a 14 day limit, the trial expires as soon as day D
                                    // + 14 begins.
                                    if (date_expired.before(date_now)) {
                                        Log.d("rcc", "Trial expired");
                                        // This also relocks the SKU remotes and queries the
                                        // billing service again, so items that were actually
                                        // bought get unlocked again.
                                        removeCurrentUnlockCode();
                                        callbackData.putInt(KEY_CODE_RESULT, CODE_RESULT_TRIAL_EXPIRED);
                                    } else {
                                        long diff = (date_expired.getTime()) - (date_now.getTime());
                                        // Conversion truncates toward zero, so 36 hours left
                                        // counts as 1 day.
                                        trialDaysLeft = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                                        hasActiveUnlockCode = true;
                                        Log.d("rcc", "Restored trial: " + trialDaysLeft + " day(s) left");
                                        unlockAllRemotes();
                                        callbackData.putInt(KEY_CODE_RESULT, CODE_RESULT_TRIAL_REACTIVATED);
                                    }
                                }
                            }
                        } else {
                            // Code invalid
                            Log.d("rcc", "Result is invalid");
                            callbackData.putInt(KEY_CODE_RESULT, CODE_RESULT_INVALID);
                        }
                }
            } else {
                // No response (error)
                callbackData.putInt(KEY_CODE_RESULT, CODE_RESULT_ERROR);
            }
        } catch (Exception e) {
            Log.e("rcc", "Error while parsing purchase code result");
            e.printStackTrace();
        }
        // The message is sent even when parsing failed, so the caller always gets a reply.
        callbackMessage.setData(callbackData);
        callbackHandler.sendMessage(callbackMessage);
        hasRestoredUnlockCodes = true;
    }

    /**
     * Clears the stored code, relocks every remote that has a SKU, then lets restorePurchases
     * unlock whatever the billing service still reports as owned; remotes without a SKU are left
     * unchanged.
     */
    public void removeCurrentUnlockCode() {
        try {
            hasActiveUnlockCode = false;
            hasRestoredUnlockCodes = true;
            DataHelper.deletePreference("code", app);
            DataHelper.deletePreference("code_registered", app);

            for (Remote remote : app.getRemotes().getRemotesList()) {
                if (remote.getSku() != null) {
                    remote.setUnlocked(false);
                }
            }

            restorePurchases();
        } catch (Exception e){
            Log.e("rcc", "Unable to remove purchase code");
        }
    }

    /**
     * Restores purchases and also updates sku details
     */
    public void restorePurchases() {
        Log.d("rcc", "Restoring purchases");

        // Without a connected billing service neither query can run, and hasRestoredPurchases
        // keeps its previous value.
        if (mService == null) {
            Log.e("rcc", "Billing service not available");
            return;
        }

        // SKU details come first, so prices and currency codes are in place before owned items are
        // applied.
        requestSkuDetails();
        requestPurchases();
    }

    public final static int PURCHASE_REQUEST_CODE = 1920;
    public void requestPurchase(String productId) {
        try {
            Log.d("rcc", "Requesting iap for SKU: " + productId);
            // API version 3 buy intent for an in-app product, with getToken passed as the
            // developer payload.
            Bundle buyIntentBundle = mService.getBuyIntent(3, app.getPackageName(), productId, "inapp", getToken());
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The result comes back to the context activity's onActivityResult under
            // PURCHASE_REQUEST_CODE.
            app.getContextActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void parsePurchase(int requestCode, Intent data) {
        try {
            // Same value as Activity.RESULT_OK.
            final int RESULT_OK = -1;
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String dataSignature = data.getStringExtra("INAPP_PURCHASE_DATA");

            Log.d("rcc", "parsePurchase: result:" + requestCode + " response: " + responseCode);

            if (requestCode == RESULT_OK) {
                try {
                    // INAPP_PURCHASE_DATA is a JSON object; all three fields are read before
                    // anything is unlocked, so a missing one throws JSONException and nothing
                    // changes.
                    JSONObject jo = new JSONObject(dataSignature);
                    String orderId = jo.getString("orderId");
                    String developerPayload = jo.getString("developerPayload");
                    String productId = jo.getString("productId");

                    Remote remote;
                    // Pro and remove-ads map to their own Remote fields, and any other SKU is
                    // looked up in the remotes list.
                    if (productId.equals(SKU_PREMIUM)) {
                        Log.d("rcc", "Premium remote unlockded");
                        premiumUpgrade.setUnlocked(true);
                        remote = premiumUpgrade;
                    } else if (productId.equals(SKU_REMOVE_ADS)) {
                        Log.d("rcc", "Remove ads unlockded");
                        removeAdsUpgrade.setUnlocked(true);
                        remote = removeAdsUpgrade;
                    } else {
                        app.getRemotes().getRemoteBySku(productId).setUnlocked(true);
                        remote = app.getRemotes().getRemoteBySku(productId);
                    }

                    Log.d("rcc", "Purchased: " + productId + " payload: " + developerPayload);

                    // Reports the order to Analytics as one transaction plus one item, both using
                    // the Remote's revenue and currency code.
                    Map<String, String> transaction = new HitBuilders.TransactionBuilder()
                            .setTransactionId(orderId)
                            .setAffiliation("Play Store")
                            .setRevenue(remote.getRevenue())
                            .setTax(0)
                            .setShipping(0)
                            .setCurrencyCode(remote.getPriceCurrencyCode())
                            .build();
                    app.getAnalytics().sendEcommerceData(transaction);

                    Map<String, String> item = new HitBuilders.ItemBuilder()
                            .setTransactionId(orderId)
                            .setName(remote.getName())
                            .setSku(remote.getSku())
                            .setCategory("Remote")
                            .setPrice(remote.getRevenue())
                            .setQuantity(1)
                            .setCurrencyCode(remote.getPriceCurrencyCode())
                            .build();
                    app.getAnalytics().sendEcommerceData(item);

                    // The event value is the price in hundredths of a currency unit: 1,990,000
                    // micros divided by 10,000 gives 199.
                    app.getAnalytics().trackEvent("upgrade", "purchase", remote.getSku(), Math.round(remote.getPriceMicros() / 10000.0));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries the owned items from the billing service and unlocks them
     */
    public void requestPurchases(){
        try {
            // API version 3 query for owned in-app items; a null continuation token asks for the
            // first page of results.
            Bundle ownedItems = mService.getPurchases(3, app.getPackageName(), "inapp", null);
            parsePurchases(ownedItems);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void parsePurchases(Bundle ownedItems) {
        try {
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                // The two lists are parallel: entry i of the SKU list belongs to entry i of the
                // data list, and the loop runs over the size of the data list.
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                Log.d("rcc", purchaseDataList.size() + " purchased item(s)");

                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String sku = ownedSkus.get(i);

                    if (sku.equals(SKU_PREMIUM)) {
                        Log.d("rcc", "Premium remote unlockded");
                        premiumUpgrade.setUnlocked(true);
                    } else if (sku.equals(SKU_REMOVE_ADS)) {
                        Log.d("rcc", "Remove ads unlockded");
                        removeAdsUpgrade.setUnlocked(true);
                    } else {
                        // Any SKU other than pro and remove-ads is unlocked through the remotes
                        // list entry for that SKU.
                        app.getRemotes().getRemoteBySku(sku).setUnlocked(true);
                    }

                    Log.d("rcc", sku + " unlocked");
                }
                // Each successful query overwrites the flag, so it falls back to false when
                // nothing is owned, even after checkForJames set it.
                if (purchaseDataList.size() > 0) {
                    hasPurchasedAnUpgrade = true;
                    app.getAnalytics().trackEvent("upgrade", "restoring upgrades", "upgrades active", 0L);
                } else {
                    hasPurchasedAnUpgrade = false;
                    app.getAnalytics().trackEvent("upgrade", "restoring upgrades", "no upgrades", 0L);
                }

                // Set only on a 0 response; a failed query leaves it as it was.
                hasRestoredPurchases = true;
            } else {
                Log.e("rcc", "Purchases response was unsuccessful");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Product IDs queried by requestSkuDetails; only the first two have their own Remote fields,
     * and the rest are matched through the remotes list.
     */
    public final static String SKU_PREMIUM = "pro";
    public final static String SKU_REMOVE_ADS = "remove_ads";
    public final static String SKU_MEDIA = "media";
    public final static String SKU_PRESENTER = "slideshow";
    public final static String SKU_DESKTOP = "mouse";
    public void requestSkuDetails() {
        try {
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add(SKU_PREMIUM);
            skuList.add(SKU_REMOVE_ADS);
            skuList.add(SKU_MEDIA);
            skuList.add(SKU_PRESENTER);
            skuList.add(SKU_DESKTOP);
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

            // The reply carries one JSON string per known product in DETAILS_LIST.
            Bundle skuDetails = mService.getSkuDetails(3, app.getPackageName(), "inapp", querySkus);
            parseSkuDetails(skuDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void parseSkuDetails(Bundle skuDetails) {
        try {
            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");

                // price is the formatted display string, while price_amount_micros is the amount
                // times one million, e.g. 1990000 for 1.99.
                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    String price = object.getString("price");
                    String priceAmountMicros = object.getString("price_amount_micros");
                    String price_currency_code = object.getString("price_currency_code");
                    Log.d("rcc", "Updated sku details for " + sku);
                    if (sku.equals(SKU_PREMIUM)) {
                        premiumUpgrade.setPrice(price);
                        premiumUpgrade.setPriceMicros(Double.valueOf(priceAmountMicros));
                        premiumUpgrade.setPriceCurrencyCode(price_currency_code);
                    } else if (sku.equals(SKU_REMOVE_ADS)) {
                        removeAdsUpgrade.setPrice(price);
                        removeAdsUpgrade.setPriceMicros(Double.valueOf(priceAmountMicros));
                        removeAdsUpgrade.setPriceCurrencyCode(price_currency_code);
                    } else {
                        app.getRemotes().getRemoteBySku(sku).setPrice(price);
                        app.getRemotes().getRemoteBySku(sku).setPriceMicros(Double.valueOf(priceAmountMicros));
                        app.getRemotes().getRemoteBySku(sku).setPriceCurrencyCode(price_currency_code);
                    }
                }
            } else {
                Log.e("rcc", "SKU details response was unsuccessful");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isValidPurchase(String signature) {
        return true;
    }

    /**
     * Handles a purchase that finished through the ads SDK flow; a result code of -1 is
     * Activity.RESULT_OK.
     */
    public void onInAppPurchaseFinished(InAppPurchaseResult purchase) {
        int resultCode = purchase.getResultCode();
        Log.i("Iap-Ad", "result code: " + resultCode);
        String productId = purchase.getProductId();

        if (resultCode == -1) {
            Log.i("Iap-Ad", "purchased product id: " + productId);
            int responseCode = purchase.getPurchaseData().getIntExtra("RESPONSE_CODE", 0);
            String sku = purchase.getPurchaseData().getStringExtra("INAPP_PURCHASE_DATA");

            Log.i("Iap-Ad", "response code: " + responseCode);
            Log.i("Iap-Ad", "purchase data: " + sku);
            purchase.finishPurchase();

            // Success does not unlock anything directly; it queries owned items again so that
            // parsePurchases does the unlocking.
            if(responseCode == BILLING_RESPONSE_RESULT_OK) {
                requestPurchases();
            }
        } else {
            Log.w("Iap-Ad", "Failed to purchase product: " + productId);
        }
    }

    /**
     * Marks an upgrade as bought and unlocks every remote when the build display string,
     * lower-cased, starts with a fixed prefix.
     */
    public void checkForJames() {
        String buildNumber = Build.DISPLAY;

        if (buildNumber.toLowerCase().startsWith("james")) {
            Log.d("rcc", "James device detected");
            hasPurchasedAnUpgrade = true;
            unlockAllRemotes();
        }
    }

    public void validateInstallationSource() {
        isTrustedInstallation(app);
    }

    /**
     * Reads the package that installed this app and passes it to isTrustedAppInstallerId.
     */
    public static boolean isTrustedInstallation(Application app) {
        PackageManager pm = app.getPackageManager();
        String installer_id = pm.getInstallerPackageName(app.getPackageName());
        return isTrustedAppInstallerId(installer_id);
    }

    /**
     * Accepts only a non-null installer name that contains none of the listed fragments and is not
     * exactly "test"; matching is case-sensitive, so "com.android.vending" passes and
     * "com.android.packageinstaller" fails.
     */
    public static boolean isTrustedAppInstallerId(String installer_id) {
        if(
                installer_id != null &&
                !installer_id.contains("aptoide") &&
                !installer_id.contains("xiaomi") &&
                !installer_id.contains("fileexplorer") &&
                !installer_id.contains("browser") &&
                !installer_id.contains("packageinstaller") &&
                !installer_id.contains("baidu") &&
                !installer_id.contains("estrongs") &&
                !installer_id.contains("blackmart") &&
                !installer_id.equals("test") &&
                !installer_id.contains("download") &&
                !installer_id.contains("onemobile") &&
                !installer_id.contains("dropbox") &&
                !installer_id.contains("firefox")
                ){
            return true;
        }
        return false;
    }

    public void unlockAllRemotes() {
        Log.w("rcc", "Unlocking all remotes!");
        // Only remotes reported as locked are visited, so ones that are already unlocked are left
        // untouched.
        for (Remote remote : app.getRemotes().getLockedRemotes(app)) {
            remote.setUnlocked(true);
        }
    }

    public void getNotIncludedRemotes() {
        // Under any package name other than the fixed one it opens the url_rcc page; under that
        // package it opens url_rcc_pro.
        if (!app.getPackageName().equals("com.selsator.remotecontrolcollection")) {
            getRemoteControlCollection();
        } else {
            getRemoteControlCollectionPro();
        }
    }

    public void getRemoteControlCollection() {
        app.getNetwork().openWebsite(app.getString(R.string.url_rcc), app.getContextActivity());
    }

    public void getRemoteControlCollectionPro() {
        app.getNetwork().openWebsite(app.getString(R.string.url_rcc_pro), app.getContextActivity());
    }

    public void showInStore() {
        app.getNetwork().openWebsite(app.getString(R.string.url_current_app), app.getContextActivity());
    }

    public IInAppBillingService getBillingService() {
        return mService;
    }

    public void setBillingService(IInAppBillingService mService) {
        // restorePurchases returns early until this has been set.
        this.mService = mService;
    }

    public String getToken() {
        // Developer payload built from fixed text and the package name, so every call returns the
        // same value.
        return "Mira<3-" + app.getPackageName() + "-bafdf+V7g/yqDXvKRqq+JTF-" + "PenisPPso4pf9Rzf".substring(0, 5);
    }

    public Remote getPremiumUpgrade() {
        return premiumUpgrade;
    }

    public void setPremiumUpgrade(Remote premiumUpgrade) {
        this.premiumUpgrade = premiumUpgrade;
    }

    public Remote getRemoveAdsUpgrade() {
        return removeAdsUpgrade;
    }

    public void setRemoveAdsUpgrade(Remote removeAdsUpgrade) {
        this.removeAdsUpgrade = removeAdsUpgrade;
    }

    public Boolean getHasActiveUnlockCode() {
        return hasActiveUnlockCode;
    }

    public Boolean getHasRestoredPurchases() {
        return hasRestoredPurchases;
    }

    public Boolean getHasRestoredUnlockCodes() {
        return hasRestoredUnlockCodes;
    }

    public Boolean getHasPurchasedAnUpgrade() {
        return hasPurchasedAnUpgrade;
    }

    public long getTrialDaysLeft() {
        return trialDaysLeft;
    }
}
