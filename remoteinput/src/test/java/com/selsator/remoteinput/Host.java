/*
 * Shared setup that gives the app the Android environment it expects under Robolectric and lets
 * tests wait for its asynchronous work. Tests call wifi and billing before start so the app sees
 * them from its first moment. start records the activity so await can draw it between looper runs.
 * stop must come before the DesktopServer is stopped and before the next start, because it waits
 * for the app to release port 1927. findText, remote and connectFromDrawer locate views and
 * fragments and rely on await to let the looper and background threads progress.
 */
package com.selsator.remoteinput;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.selsator.remoteinput.remote.FragmentRemotes;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.concurrent.Callable;

/** Starts the app the way Android does, on this machine's loopback Wi-Fi, and waits for its threads. */
public class Host {

    /**
     * Set by start and never cleared, so after stop, await may still draw this destroyed
     * activity's window.
     */
    private static MainActivity shown;

    public static MobileApp app() {
        return (MobileApp) RuntimeEnvironment.getApplication();
    }

    /** Wi-Fi "Home", connected, with the address 127.0.0.1. */
    public static void wifi() throws Exception {
        MobileApp app = app();
        // A connected TYPE_WIFI NetworkInfo, registered under TYPE_WIFI, makes the connectivity
        // shadow report Wi-Fi as up.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSSID("Home");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    /** The billing stand-in, bound when the app asks for the store's billing service. */
    public static BillingService.Billing billing() {
        // Bind requests carrying ACTION_BIND and that package are answered with this object;
        // callers may add purchases to it, as the premium speech test does.
        BillingService.Billing billing = new BillingService.Billing(app());
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BillingService.ACTION_BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", BillingService.class.getName()), billing);
        return billing;
    }

    /** Creates, starts and resumes MainActivity, and waits until the app's start-up thread is done. */
    public static ActivityController<MainActivity> start() throws Exception {
        // setup runs create, start, postCreate, resume and visible in the order Android uses.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shown = controller.get();
        // A non-null command detection object marks the end of the app's start-up work.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return app().getCommandDetection() != null;
            }
        });
        return controller;
    }

    /** Stops the app as Android does, and waits until its TCP listener has given up the app's port. */
    public static void stop(ActivityController<MainActivity> controller) throws Exception {
        // Pause, stop and destroy are called in that order, as Android calls them.
        controller.pause().stop().destroy();
        // Polls every 100 ms for up to 10 seconds. A bind on 1927, closed at once by
        // try-with-resources, proves the port is free. If it never frees, the method returns at
        // the deadline without failing.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            try (java.net.ServerSocket port = new java.net.ServerSocket(1927)) {
                return;
            } catch (java.io.IOException inUse) {
                Thread.sleep(100);
            }
        }
    }

    /**
     * Runs the main looper until the condition holds, at most 15 seconds. Like a device's display, it draws the
     * screen between runs, and a view that lays itself out again and again does not hold the looper for ever.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // At most 1000 tasks per round, so a view that keeps posting layout work cannot stop
            // the condition or the deadline from being checked.
            for (int task = 0; task < 1000 && !shadowOf(Looper.getMainLooper()).isIdle(); task++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            // Drawing waits until the decor view has a width, because Bitmap.createBitmap rejects
            // a zero size; drawing runs the views' onDraw as a display would.
            if (shown != null && shown.getWindow().getDecorView().getWidth() > 0) {
                View screen = shown.getWindow().getDecorView();
                screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            if (condition.call()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that becomes true in the
            // last round still passes. The 50 ms sleep gives background threads time.
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Opens the server with this name from the drawer's device list, which connects to it. */
    public static void connectFromDrawer(MainActivity activity, String name) throws Exception {
        View drawerList = activity.findViewById(R.id.mainNavigationDevicesContainer);
        // Clicks the label's parent, which is the row that opens the server.
        await(() -> findText(drawerList, name) != null);
        ((View) findText(drawerList, name).getParent()).performClick();
    }

    /** The remote shown inside the Remotes screen, or null while another screen is shown. */
    public static Fragment remote(MainActivity activity) {
        Fragment remotes = activity.getCurrentContentFragment();
        // Returns the child fragment in mainRemoteFrame only while the content fragment is
        // FragmentRemotes.
        return remotes instanceof FragmentRemotes
                ? remotes.getChildFragmentManager().findFragmentById(R.id.mainRemoteFrame) : null;
    }

    /** The first view below root that shows this text, or null. */
    public static View findText(View root, String text) {
        // contentEquals compares characters exactly, so spanned text matches and a substring does
        // not. The search is depth-first in child order, so the first match in that order wins.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
