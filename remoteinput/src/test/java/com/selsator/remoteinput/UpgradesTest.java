/*
 * Runs the upgrade, purchase, unlock-code, ad, hint, info, help and settings flows against a
 * freshly started MainActivity, one scenario per test. Each test first sets up what the app reads
 * while starting: billing prices, stored preferences, Wi-Fi, or a billing service that refuses to
 * bind. Then it calls start(), which keeps the controller and activity in fields for navigate()
 * and tearDown. navigate() clicks a drawer item and drains the main looper. Host.await polls for
 * results that arrive later, such as restored purchases, toasts or dialogs.
 */
package com.selsator.remoteinput;

import static com.selsator.remoteinput.Host.app;
import static com.selsator.remoteinput.Host.await;
import static com.selsator.remoteinput.Host.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.google.android.gms.ads.purchase.InAppPurchaseResult;
import com.selsator.remoteinput.helper.DataHelper;
import com.selsator.remoteinput.helper.HintHelper;
import com.selsator.remoteinput.info.FragmentHelp;
import com.selsator.remoteinput.info.FragmentInfo;
import com.selsator.remoteinput.remote.FragmentMouse;
import com.selsator.remoteinput.remote.Remote;
import com.selsator.remoteinput.remote.TouchArea;
import com.selsator.remoteinput.upgrade.FragmentUpgrade;
import com.selsator.remoteinput.upgrade.FragmentUpgradeCode;
import com.selsator.remoteinput.upgrade.FragmentUpgradeIap;
import com.selsator.remoteinput.upgrade.UpgradeIapItem;

import desktopserver.DesktopServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Upgrades, purchases, unlock codes, ads and hints, info, help and settings, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class UpgradesTest {

    /**
     * start() sets these fields, and navigate() and tearDown read them. JUnit makes a new instance
     * for each test, so they never carry over from one test to the next.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Only the settings test starts a server; in the other tests it stays null, which tearDown
     * checks.
     */
    private DesktopServer server;

    @After
    public void tearDown() throws Exception {
        Host.stop(controller);
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Tests call this only after their billing, Wi-Fi and preference setup, so the activity starts
     * with that state already in place.
     */
    private void start() throws Exception {
        controller = Host.start();
        activity = controller.get();
    }

    /**
     * The idle runs the work the click queued on the main looper, so the caller can check the new
     * content fragment right away.
     */
    private void navigate(int item) {
        activity.findViewById(item).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The disconnect callback is called by hand while the upgrade screen is showing. The IAP card
     * still opens its screen, which then reports that purchases are not supported. After two
     * backs, navigate builds the upgrade screen again, and it must now hide the IAP card while the
     * code card still opens the code screen.
     */
    @Test
    public void purchaseCardNeedsTheBillingServiceAndCodeCardOpensCodeScreen() throws Exception {
        Host.billing();
        start();
        navigate(R.id.mainNavigationItemUpgrade);
        assertTrue(activity.getCurrentContentFragment() instanceof FragmentUpgrade);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upgradeCardIap).getVisibility());
        activity.mServiceConn.onServiceDisconnected(new ComponentName("com.android.vending", "billing"));
        activity.findViewById(R.id.upgradeCardIap).performClick();
        await(() -> activity.getCurrentContentFragment() instanceof FragmentUpgradeIap);
        await(() -> app().getString(R.string.error_iap_not_supported).equals(ShadowToast.getTextOfLatestToast()));
        activity.onBackPressed();
        await(() -> activity.getCurrentContentFragment() instanceof FragmentUpgrade);
        activity.onBackPressed();
        navigate(R.id.mainNavigationItemUpgrade);
        assertEquals(View.GONE, activity.findViewById(R.id.upgradeCardIap).getVisibility());
        activity.findViewById(R.id.upgradeCardCode).performClick();
        await(() -> activity.getCurrentContentFragment() instanceof FragmentUpgradeCode);
    }

    @Test
    public void purchasesAreRestoredListedBoughtAndUnlocked() throws Exception {
        BillingService.Billing billing = Host.billing();
        // Each price is given as display text, an amount and a currency. The purchase list is
        // later searched by the display text.
        billing.setPrice("pro", "4,99 €", 4990000, "EUR");
        billing.setPrice("remove_ads", "0,99 €", 990000, "EUR");
        billing.setPrice("media", "1,49 €", 1490000, "EUR");
        start();
        // Restoring finishes some time after start, so the purchase and ad state checked below is
        // only final once this await passes.
        await(() -> app().getUpgrades().getHasRestoredPurchases());
        assertFalse(app().getUpgrades().getHasPurchasedAnUpgrade());
        assertTrue(app().getAds().shouldShowAds());

        navigate(R.id.mainNavigationItemUpgrade);
        activity.findViewById(R.id.upgradeCardIap).performClick();
        await(() -> activity.getCurrentContentFragment() instanceof FragmentUpgradeIap);
        View list = activity.findViewById(R.id.upgradesContainer);
        assertNotNull(findText(list, "4,99 €"));
        assertNotNull(findText(list, "0,99 €"));
        // media has a price, but it must not appear in this list.
        assertNull("not included here", findText(list, "1,49 €"));

        ((View) findText(list, "4,99 €").getParent()).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());

        // The purchase is recorded on the billing service before the result is delivered. The
        // result then arrives as a finished purchase activity would return it: RESULT_OK,
        // RESPONSE_CODE 0, and purchase data as JSON that names the product.
        billing.addPurchase(app().getPackageName(), "pro");
        String data = new JSONObject().put("orderId", "1").put("developerPayload", "").put("productId", "pro").toString();
        activity.onActivityResult(1920, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data));
        assertTrue(app().getUpgrades().getPremiumUpgrade().isUnlocked(app()));
        // Buying pro also unlocks the media remote.
        assertTrue(app().getRemotes().getRemoteById(Remote.REMOTE_MEDIA).isUnlocked(app()));

        billing.addPurchase(app().getPackageName(), "remove_ads");
        // The second purchase comes in through the ads InAppPurchaseResult callback instead of an
        // activity result. Its finishPurchase does nothing here.
        activity.onInAppPurchaseFinished(new InAppPurchaseResult() {
            public int getResultCode() {
                return Activity.RESULT_OK;
            }

            public String getProductId() {
                return "remove_ads";
            }

            public Intent getPurchaseData() {
                return new Intent().putExtra("RESPONSE_CODE", 0);
            }

            public void finishPurchase() {
            }
        });
        assertTrue(app().getUpgrades().getRemoveAdsUpgrade().isUnlocked(app()));
        assertTrue(app().getUpgrades().getHasPurchasedAnUpgrade());
        // Once remove_ads is unlocked, ads are no longer shown.
        assertFalse(app().getAds().shouldShowAds());
    }

    /**
     * Three inputs take three paths through the same field. ABC123 is rejected at once with an
     * error on the field. The word deviceid copies the device id to the clipboard instead of
     * checking a code. A code shaped like ABCD-1234 goes on to activation, which ends in the
     * unknown-error dialog, leaves no active code and stores none.
     */
    @Test
    public void unlockCodeIsCheckedCopiesDeviceIdAndActivationEndsInError() throws Exception {
        Host.billing();
        start();
        navigate(R.id.mainNavigationItemUpgrade);
        activity.findViewById(R.id.upgradeCardCode).performClick();
        await(() -> activity.getCurrentContentFragment() instanceof FragmentUpgradeCode);
        EditText code = (EditText) activity.findViewById(R.id.upgrade_code);
        View check = activity.findViewById(R.id.mainToolbarActionButton);

        code.setText("ABC123");
        check.performClick();
        assertEquals(app().getString(R.string.error_code_invalid), code.getError().toString());

        code.setText("deviceid");
        check.performClick();
        await(() -> "Device ID copied to clipboard".equals(ShadowToast.getTextOfLatestToast()));
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(DataHelper.getDeviceId(app()), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        code.setText("ABCD-1234");
        check.performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && app().getString(R.string.dialog_error)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertEquals(app().getString(R.string.error_unknown), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(app().getUpgrades().getHasActiveUnlockCode());
        assertNull(DataHelper.getPreference("code", app()));
    }

    @Test
    public void storedCodeThatCannotBeReadUnlocksNothing() throws Exception {
        // Both preferences are written before start, so restoring unlock codes finds a stored code
        // that it cannot read. Restoring must still finish and unlock nothing, not even the media
        // remote.
        DataHelper.setPreference("code_registered", "2026-12-01", app());
        DataHelper.setPreference("code", "bm90IGEgY29kZQ==", app());
        Host.billing();
        start();
        await(() -> app().getUpgrades().getHasRestoredUnlockCodes());
        assertFalse(app().getUpgrades().getHasActiveUnlockCode());
        assertFalse(app().getRemotes().getRemoteById(Remote.REMOTE_MEDIA).isUnlocked(app()));
    }

    @Test
    public void adsFollowPurchasesAndSessionsAndHintsShowOnce() throws Exception {
        // The billing bind is refused, so purchases are never restored, and ads stay off while
        // they are unrestored.
        shadowOf(app()).declareActionUnbindable(BillingService.ACTION_BIND);
        start();
        assertFalse("purchases not restored", app().getAds().shouldShowAds());
        // showInterstitial only has to run without throwing while ads are off.
        app().getAds().showInterstitial();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        HintHelper hints = app().getHints();
        // In these checks the second argument of showHint works as a minimum session count. At
        // session 2 with a minimum of 3, the multitouch hint is not marked seen, and the dialog
        // count taken next is the baseline.
        app().setSessionCount(2);
        hints.showHint(HintHelper.HINT_MOUSE_MULTITOUCH, 3);
        hints.showHint(HintHelper.HINT_WIFI, 3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(hints.hasSeenHint(HintHelper.HINT_MOUSE_MULTITOUCH));
        int shown = ShadowAlertDialog.getShownDialogs().size();

        app().setSessionCount(3);
        // At session 3 each hint shows one dialog, and its positive button is pressed. Afterwards
        // only the multitouch hint is marked seen. The positive button of the RCC hint opens the
        // market details page for MobileApp.PACKAGE_RCC.
        for (int hint : new int[]{HintHelper.HINT_MOUSE_MULTITOUCH, HintHelper.HINT_WIFI, HintHelper.HINT_AVAILABLE_IN_RCC}) {
            hints.showHint(hint, 3);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals(shown + 3, ShadowAlertDialog.getShownDialogs().size());
        assertTrue(hints.hasSeenHint(HintHelper.HINT_MOUSE_MULTITOUCH));
        assertFalse(hints.hasSeenHint(HintHelper.HINT_WIFI));
        assertFalse(hints.hasSeenHint(HintHelper.HINT_AVAILABLE_IN_RCC));
        assertEquals("market://details?id=" + MobileApp.PACKAGE_RCC, shadowOf(activity).getNextStartedActivity().getDataString());
        // A hint that has already been seen adds no further dialog.
        hints.showHint(HintHelper.HINT_MOUSE_MULTITOUCH, 3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(shown + 3, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void infoShowsAppAndNetworkAndHelpStartsMails() throws Exception {
        Host.wifi();
        Host.billing();
        start();
        navigate(R.id.mainNavigationItemInfo);
        assertTrue(activity.getCurrentContentFragment() instanceof FragmentInfo);
        assertEquals(PixelFormat.OPAQUE, activity.getCurrentContentFragment().getView().getBackground().getOpacity());
        StartTest.save(activity, "info");
        // The counter is raised by 5, and the looper is advanced by 1.1 s of virtual time. The
        // info screen must then show the new total, so a count of 0 must show as 5.
        long sent = app().getNetwork().getCommandsSent() + 5;
        app().getNetwork().setCommandsSent(sent);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        assertEquals(String.valueOf(sent), ((TextView) activity.findViewById(R.id.infoCommandsCountSent)).getText().toString());
        assertEquals(DataHelper.getAppVersion(app()), ((TextView) activity.findViewById(R.id.infoAppVersion)).getText().toString());
        // The address and network name checked here are the ones set up by Host.wifi().
        assertEquals("127.0.0.1", ((TextView) activity.findViewById(R.id.infoAppIP)).getText().toString());
        assertEquals("Home", ((TextView) activity.findViewById(R.id.infoAppSSID)).getText().toString());
        // Each link only has to start a VIEW intent; the targets are not checked.
        for (int link : new int[]{R.id.infoLinksFacebook, R.id.infoLinksGoogle, R.id.infoLinksStore}) {
            activity.findViewById(link).performClick();
            assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        }

        activity.onBackPressed();
        navigate(R.id.mainNavigationItemHelp);
        assertTrue(activity.getCurrentContentFragment() instanceof FragmentHelp);
        assertEquals(PixelFormat.OPAQUE, activity.getCurrentContentFragment().getView().getBackground().getOpacity());
        StartTest.save(activity, "help");
        for (int link : new int[]{R.id.helpConnect, R.id.helpTroubleshooting, R.id.helpFAQ}) {
            activity.findViewById(link).performClick();
            assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("http://helpsite.example/help/"));
        }
        activity.findViewById(R.id.helpSupport).performClick();
        // The started intent carries the mail intent in EXTRA_INTENT. The support entry addresses
        // that mail to the support mailbox, and the feedback entry sets its subject to the app
        // name followed by Feedback.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@helpsite.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        activity.findViewById(R.id.helpFeedback).performClick();
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app().getString(R.string.app_name) + " Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Reads a private field by reflection. getDeclaredField looks only in the owner's own class,
     * so a field declared in a superclass throws NoSuchFieldException. Primitive values come back
     * boxed.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void settingsScreenAndItsPreferencesChangeTheApp() throws Exception {
        // The settings screen is built on its own first, only to check that the four preference
        // keys exist.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (String key : new String[]{"pref_low_update_frequency", "pref_low_screen_quality",
                "pref_low_hardware_performance", "pref_haptic_feedback"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        // commit writes synchronously, so these values are stored before the app starts.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_low_update_frequency", true)
                .putBoolean("pref_low_hardware_performance", true).putBoolean("pref_haptic_feedback", false).commit();

        Host.wifi();
        Host.billing();
        server = new DesktopServer("Office PC", null).start();
        start();
        Host.connectFromDrawer(activity, "Office PC");
        // With these settings, the connected start screen must send this exact screenshot request
        // and use an update interval of 4000 ms.
        assertTrue(server.awaitReceived("get screenshot width 300 quality 10", 10000));
        assertEquals(4000, ((FragmentStart) activity.getCurrentContentFragment()).screenUpdateInterval);

        activity.findViewById(R.id.mainMenuCardRemotes).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.findViewById(R.id.remote_quick_1).performClick();
        await(() -> Host.remote(activity) instanceof FragmentMouse);
        FragmentMouse mouse = (FragmentMouse) Host.remote(activity);
        // With the same settings, the mouse remote uses the slow cursor interval and puts its
        // touch area in low-performance mode.
        assertEquals(FragmentMouse.CURSOR_UPDATE_INTERVAL_SLOW, field(mouse, "cursorUpdateInterval"));
        assertTrue(((TouchArea) field(mouse, "touchArea")).isLowPerformanceMode());

        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        // Releasing the A key sends it as keyboard text. With haptic feedback off, no vibration
        // follows, even after a short real wait and a looper idle.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_A));
        assertTrue(server.awaitReceived("keyboard text \"a\"", 5000));
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(shadowOf(vibrator).isVibrating());
        // Turning haptic feedback on takes effect for the next key press without restarting the
        // activity.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_haptic_feedback", true).commit();
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_B));
        assertTrue(server.awaitReceived("keyboard text \"b\"", 5000));
        await(() -> shadowOf(vibrator).isVibrating());
    }
}
