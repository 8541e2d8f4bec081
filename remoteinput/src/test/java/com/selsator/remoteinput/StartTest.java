/*
 * Drives one full start of the app under Robolectric. Host prepares the app, Wi-Fi and billing, a
 * DesktopServer named Desktop is started, and MainActivity is created through an
 * ActivityController. The test then checks the start screen, its first-start hint, the drawer and
 * its settings entry. Last, it recreates the activity to check that only one drawer fragment
 * exists and that the app is still listening. The static save helper draws the whole window into a
 * PNG, and UpgradesTest calls it for its own screens.
 */
package com.selsator.remoteinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.widget.TextView;

import desktopserver.DesktopServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: MainActivity created the way Android does, with the billing stand-in bound and the desktop-server
 * stand-in beside it on loopback. Also the README's start command, which saves a picture of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startShowsStartScreenDrawerAndFirstStartHint() throws Exception {
        MobileApp app = Host.app();
        Host.wifi();
        Host.billing();
        DesktopServer server = new DesktopServer("Desktop", null).start();
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();

        assertEquals("Remote Input", activity.getSupportActionBar().getTitle());
        assertNotNull(activity.findViewById(R.id.action_speech));
        assertTrue(activity.getCurrentContentFragment() instanceof FragmentStart);
        assertNotNull(activity.findViewById(R.id.mainMenuCardRemotes));
        assertNotNull(activity.findViewById(R.id.mainMenuCardDevices));
        // The first-start hint has to be the most recent AlertDialog, and its title is compared
        // with the string resource rather than a literal.
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.help_first_start), shadowOf(hint).getTitle().toString());
        // The screen is saved before dismiss, so the picture shows the hint over the start screen.
        save(activity, "start");
        hint.dismiss();

        // Passing false opens the drawer without animation. The idle then runs the queued
        // main-looper work, so the items exist and are laid out before they are checked.
        activity.getDrawerLayout().openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        int[] items = {R.id.mainNavigationItemDevices, R.id.mainNavigationItemRemotes, R.id.mainNavigationItemUpgrade,
                R.id.mainNavigationItemInfo, R.id.mainNavigationItemHelp, R.id.mainNavigationItemSettings};
        for (int item : items) {
            assertEquals(View.VISIBLE, activity.findViewById(item).getVisibility());
        }
        // Child 1 of the settings item is taken as its label, so this check depends on the order
        // of views inside the item.
        assertEquals(app.getString(R.string.title_settings),
                ((TextView) ((android.view.ViewGroup) activity.findViewById(R.id.mainNavigationItemSettings)).getChildAt(1)).getText());
        save(activity, "drawer");

        activity.findViewById(R.id.mainNavigationItemSettings).performClick();
        // Only the target class of the intent launched by the click is checked, not its extras.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        // Recreated, as on rotation: the restored drawer is replaced, not stacked
        controller.recreate();
        int drawers = 0;
        for (android.support.v4.app.Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            drawers += fragment instanceof com.selsator.remoteinput.navigation.FragmentNavigationMain ? 1 : 0;
        }
        assertEquals(1, drawers);
        // and the app still listens for servers once the old activity's stop has run its course
        Thread.sleep(3000);
        assertTrue(app.getNetwork().getTcpHelper().isListeing());
        Host.stop(controller);
        server.stop();
    }

    /** Saves a picture of the screen, once a second of its animations and layout has passed. */
    static void save(MainActivity activity, String name) throws Exception {
        // idleFor advances the virtual clock of the main looper, so pending layout and animations
        // run without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView();
        // The decor view must already have a non-zero size, because createBitmap rejects a width
        // or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels are drawn only under NATIVE graphics mode, which both callers set.
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory of the test run. mkdirs creates the folder
        // on first use, and a file with the same name is overwritten.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + file.getAbsolutePath());
    }
}
