/*
 * Runs each remote of the app against a DesktopServer and checks the exact lines the server
 * receives for touches, clicks and key presses. Before each test the app starts with Wi-Fi and
 * billing set up, connects to "Office PC" from the drawer, waits for the version request and opens
 * the Remotes overview; tearDown stops the activity, then the server. Helpers open a remote by its
 * tile and wait until it is resumed, send touch and key events, and await or count received lines.
 * Tests whose names start with "purchased" get a "pro" purchase in billing.
 */
package com.selsator.remotecontrolcollection;

import static com.selsator.remotecontrolcollection.Host.app;
import static com.selsator.remotecontrolcollection.Host.await;
import static com.selsator.remotecontrolcollection.Host.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.selsator.remotecontrolcollection.remote.FragmentDesktop;
import com.selsator.remotecontrolcollection.remote.FragmentKeyboard;
import com.selsator.remotecontrolcollection.remote.FragmentKeyboardAdvanced;
import com.selsator.remotecontrolcollection.remote.FragmentMedia;
import com.selsator.remotecontrolcollection.remote.FragmentMouse;
import com.selsator.remotecontrolcollection.remote.FragmentPresenter;
import com.selsator.remotecontrolcollection.remote.FragmentRemotesOverview;
import com.selsator.remotecontrolcollection.remote.TouchArea;
import com.selsator.remotecontrolcollection.remote.ScreenArea;
import com.selsator.remotecontrolcollection.upgrade.FragmentUpgrade;

import desktopserver.DesktopServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/**
 * The remotes, from the app's start, against the desktop-server stand-in (a connected server). In the tests named
 * "purchased...", the store's billing service holds a purchase of the premium upgrade.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemotesTest {

    @Rule
    public TestName name = new TestName();

    private DesktopServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void connect() throws Exception {
        Host.wifi();
        if (name.getMethodName().startsWith("purchased")) {
            // The "pro" purchase for the app's package is added before the app starts.
            Host.billing().addPurchase(app().getPackageName(), "pro");
        } else {
            Host.billing();
        }
        server = new DesktopServer("Office PC", null).start();
        controller = Host.start();
        activity = controller.get();
        Host.connectFromDrawer(activity, "Office PC");
        // The version request is the sign used here that the connection is up; it gets up to 10 s.
        assertTrue(server.awaitReceived("get server version", 10000));
        activity.findViewById(R.id.mainMenuCardRemotes).performClick();
        await(() -> remote() instanceof FragmentRemotesOverview);
    }

    @After
    public void tearDown() throws Exception {
        Host.stop(controller);
        server.stop();
    }

    private Fragment remote() {
        return Host.remote(activity);
    }

    private void open(int tile, Class<?> type) throws Exception {
        activity.findViewById(tile).performClick();
        // Requires both the remote's type and its resumed state before any event is sent.
        await(() -> type.isInstance(remote()) && remote().isResumed());
    }

    /**
     * Key events go to the activity's dispatchKeyEvent, the path the back and volume keys take in
     * these tests.
     */
    private void key(int action, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no modifier state; x and y are in the view's
        // own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void tap(int id) {
        // Presses and releases at (1,1) with touch events rather than performClick, since the
        // mouse buttons send separate down and up lines.
        View view = remote().getView().findViewById(id);
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }

    /**
     * Awaits each line for up to 5 s, one after another; the assertion message is the missing
     * line.
     */
    private void received(String... lines) throws Exception {
        for (String line : lines) {
            assertTrue(line, server.awaitReceived(line, 5000));
        }
    }

    private long count(String line) {
        // Counts lines equal to the whole string; used where a line must arrive a set number of
        // times.
        return server.getReceived().stream().filter(line::equals).count();
    }

    @Test
    public void overviewListTilesAndDrawerOpenRemotesAndBackReturns() throws Exception {
        StartTest.save(activity, "overview");
        open(R.id.remote_quick_1, FragmentMouse.class);
        // A lone back key-up leaves a remote opened from a tile and returns to the overview.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        await(() -> remote() instanceof FragmentRemotesOverview);

        // The overview lists remotes under the same devicesContainer id as the Devices screen; the
        // clickable row is two parents above the label.
        View item = findText(activity.findViewById(R.id.devicesContainer), app().getString(R.string.remote_keyboard));
        ((View) item.getParent().getParent()).performClick();
        await(() -> remote() instanceof FragmentKeyboard && remote().isResumed());
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        await(() -> remote() instanceof FragmentRemotesOverview);

        activity.findViewById(R.id.mainNavigationItemRemotes).performClick();
        // Drawer remote entries carry plain ids; 5 opens the advanced keyboard with its custom
        // keys shown, and 0 below opens the mouse on top of it.
        activity.findViewById(R.id.mainNavigationRemotesContainer).findViewById(5).performClick();
        await(() -> remote() instanceof FragmentKeyboardAdvanced && remote().isResumed());
        assertEquals(View.VISIBLE, remote().getView().findViewById(R.id.keyboardCustom).getVisibility());

        // Back (down and up) on the Remotes screen, with two remotes stacked, returns to the one below
        activity.findViewById(R.id.mainNavigationRemotesContainer).findViewById(0).performClick();
        await(() -> remote() instanceof FragmentMouse && remote().isResumed());
        activity.getCurrentContentFragment().getView().requestFocus();
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        await(() -> remote() instanceof FragmentKeyboardAdvanced && remote().isResumed());
    }

    @Test
    public void mouseSendsPointersScrollButtonsAndKeys() throws Exception {
        open(R.id.remote_quick_1, FragmentMouse.class);
        View pad = remote().getView().findViewById(R.id.mouseTouchPad);
        // The first touch sends pad down and one pointer with move count 1 at (50,60).
        touch(pad, MotionEvent.ACTION_DOWN, 50, 60);
        received("mouse pad down", "mouse pointers down 1 move 1 (50,60)");
        TouchArea area = (TouchArea) ((ViewGroup) pad).getChildAt(0);
        // After 1.5 s, the touch area drawn with one point must equal the area drawn with two
        // identical points.
        Thread.sleep(1500);
        Point finger = new Point(50, 60);
        assertTrue(drawn(area, Arrays.asList(finger)).sameAs(drawn(area, Arrays.asList(finger, new Point(finger)))));
        touch(pad, MotionEvent.ACTION_MOVE, 70, 90);
        // The move count grows with events, so the pattern fixes only the pointer count and the
        // position.
        await(() -> server.getReceived().stream().anyMatch(line -> line.matches("mouse pointers down 1 move \\d+ \\(70,90\\)")));
        touch(pad, MotionEvent.ACTION_UP, 70, 90);
        received("mouse pad up");

        // A touch two pixels from the right edge arrives as two pointers, the second 10 px further
        // left; on a 400 px pad that is (398,100) and (388,100).
        int edge = pad.getWidth() - 2;
        touch(pad, MotionEvent.ACTION_DOWN, edge, 100);
        assertTrue(server.awaitReceived("mouse pointers down 2 move 1 (" + edge + ",100) (" + (edge - 10) + ",100)", 5000));
        touch(pad, MotionEvent.ACTION_UP, edge, 100);

        tap(R.id.mouseButtonLeft);
        tap(R.id.mouseButtonRight);
        received("mouse left down", "mouse left up", "mouse right down", "mouse right up");

        // The keyboard button must bring up the soft keyboard before key events are sent.
        remote().getView().findViewById(R.id.mouseKeyboard).performClick();
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(input).isSoftInputVisible());
        // An unknown key down and up, then key-ups for A and Enter; A arrives as the text "a", and
        // Enter as a key click with its code.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_UNKNOWN);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
        received("keyboard text \"a\"", "keyboard key " + KeyEvent.KEYCODE_ENTER + " click");
    }

    /** The touch area drawn with these touch points. */
    private Bitmap drawn(TouchArea area, List<Point> points) {
        area.setTouchPoints(points);
        // A fixed 200 x 200 bitmap, so two drawings compare pixel for pixel with sameAs.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        area.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void keyboardSendsTextSpecialKeysAndHeldModifiers() throws Exception {
        open(R.id.remote_quick_2, FragmentKeyboard.class);
        // Waits until the tab key is on screen, the first button tapped below.
        await(() -> activity.findViewById(R.id.keyboardTab) != null && activity.findViewById(R.id.keyboardTab).isShown());
        // This KeyEvent constructor carries a whole string, which the remote sends as one text
        // line.
        activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "hello", 0, 0));
        received("keyboard text \"hello\"");

        // Pairs of button id and the Android key code the server must get; each tap sends a down,
        // then an up.
        int[][] keys = {{R.id.keyboardTab, KeyEvent.KEYCODE_TAB}, {R.id.keyboardReturn, KeyEvent.KEYCODE_ENTER},
                {R.id.keyboardBackspace, KeyEvent.KEYCODE_DEL}, {R.id.keyboardDelete, KeyEvent.KEYCODE_FORWARD_DEL},
                {R.id.keyboardEscape, KeyEvent.KEYCODE_ESCAPE}, {R.id.keyboardUp, KeyEvent.KEYCODE_DPAD_UP},
                {R.id.keyboardDown, KeyEvent.KEYCODE_DPAD_DOWN}, {R.id.keyboardLeft, KeyEvent.KEYCODE_DPAD_LEFT},
                {R.id.keyboardRight, KeyEvent.KEYCODE_DPAD_RIGHT}, {R.id.keyboardSpace, KeyEvent.KEYCODE_SPACE},
                {R.id.keyboardWindows, KeyEvent.KEYCODE_WINDOW}, {R.id.keyboardCaps, KeyEvent.KEYCODE_CAPS_LOCK}};
        for (int[] key : keys) {
            tapKey(key[0]);
            received("keyboard key " + key[1] + " down", "keyboard key " + key[1] + " up");
        }

        // Modifiers are held: the first tap sends only a down and no up within 300 ms, and the
        // second tap sends the up.
        int[][] modifiers = {{R.id.keyboardShift, KeyEvent.KEYCODE_SHIFT_LEFT},
                {R.id.keyboardControl, KeyEvent.KEYCODE_CTRL_LEFT}, {R.id.keyboardAlt, KeyEvent.KEYCODE_ALT_LEFT}};
        for (int[] modifier : modifiers) {
            tapKey(modifier[0]);
            received("keyboard key " + modifier[1] + " down");
            Thread.sleep(300);
            assertEquals(0, count("keyboard key " + modifier[1] + " up"));
            tapKey(modifier[0]);
            received("keyboard key " + modifier[1] + " up");
        }
    }

    /**
     * Same press and release as tap, but the id is looked up in the whole activity instead of
     * remote()'s view.
     */
    private void tapKey(int id) {
        View key = activity.findViewById(id);
        touch(key, MotionEvent.ACTION_DOWN, 1, 1);
        touch(key, MotionEvent.ACTION_UP, 1, 1);
    }

    @Test
    public void keyboardAdvancedPageSendsFunctionAndShortcutKeys() throws Exception {
        open(R.id.remote_quick_2, FragmentKeyboard.class);
        // The advanced page is the keyboard remote's second child fragment.
        FragmentKeyboardAdvanced advanced = (FragmentKeyboardAdvanced) remote().getChildFragmentManager().getFragments().get(1);
        int[] functionKeys = {R.id.keyboardF1, R.id.keyboardF2, R.id.keyboardF3, R.id.keyboardF4, R.id.keyboardF5,
                R.id.keyboardF6, R.id.keyboardF7, R.id.keyboardF8, R.id.keyboardF9, R.id.keyboardF10, R.id.keyboardF11,
                R.id.keyboardF12};
        // F keys send consecutive codes from KEYCODE_F1, so F5 sends KEYCODE_F1 + 4.
        for (int i = 0; i < functionKeys.length; i++) {
            advanced.getView().findViewById(functionKeys[i]).performClick();
            received("keyboard key " + (KeyEvent.KEYCODE_F1 + i) + " click");
        }
        int[] shortcuts = {R.id.keyboardCopy, R.id.keyboardPaste, R.id.keyboardSelectAll, R.id.keyboardCut,
                R.id.keyboardShowDesktop, R.id.keyboardZoomIn, R.id.keyboardZoomOut, R.id.keyboardClose,
                R.id.keyboardShutdown};
        // Shortcut buttons send codes counting up from 201 in the array's order: copy 201, paste
        // 202, up to shutdown at 209.
        for (int i = 0; i < shortcuts.length; i++) {
            advanced.getView().findViewById(shortcuts[i]).performClick();
            received("keyboard key " + (201 + i) + " click");
        }
        // Inside the keyboard remote this page hides its custom keys, unlike the shortcuts remote
        // in the next test.
        assertEquals(View.GONE, advanced.getView().findViewById(R.id.keyboardCustom).getVisibility());
    }

    @Test
    public void shortcutsRemoteShowsFullUiWithCustomKeys() throws Exception {
        // The third tile opens the advanced keyboard on its own, with its custom keys shown.
        open(R.id.remote_quick_3, FragmentKeyboardAdvanced.class);
        assertEquals(View.VISIBLE, remote().getView().findViewById(R.id.keyboardCustom).getVisibility());
        int[] customKeys = {R.id.keyboardC1, R.id.keyboardC2, R.id.keyboardC3, R.id.keyboardC4, R.id.keyboardC5,
                R.id.keyboardC6, R.id.keyboardC7, R.id.keyboardC8, R.id.keyboardC9, R.id.keyboardC10, R.id.keyboardC11,
                R.id.keyboardC12};
        // Custom keys C1 to C12 send codes 221 to 232.
        for (int i = 0; i < customKeys.length; i++) {
            remote().getView().findViewById(customKeys[i]).performClick();
            received("keyboard key " + (221 + i) + " click");
        }
    }

    @Test
    public void lockedRemoteAsksToUnlockLaterStaysAndUnlockOpensUpgrade() throws Exception {
        // Without the purchase the media entry has a lock container, two parents above its label.
        View media = findText(activity.findViewById(R.id.devicesContainer), app().getString(R.string.remote_media));
        View lock = ((View) media.getParent().getParent()).findViewById(R.id.remote_item_upgrade_container);
        lock.performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.upgrade_remote_locked), shadowOf(prompt).getTitle().toString());
        // The negative answer closes the prompt and leaves the overview in place.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> !prompt.isShowing());
        assertTrue(remote() instanceof FragmentRemotesOverview);

        lock.performClick();
        // Only a dialog other than the first counts, so the second lock tap must raise a new
        // prompt; its positive button leads to FragmentUpgrade.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> activity.getCurrentContentFragment() instanceof FragmentUpgrade);
    }

    private void click(int id) {
        remote().getView().findViewById(id).performClick();
    }

    @Test
    public void purchasedDesktopShowsScreenshotsAndSendsCursorButtonsAndKeys() throws Exception {
        open(R.id.remote_quick_4, FragmentDesktop.class);
        // Opening the desktop remote requests a screenshot 10000 wide at quality 80.
        received("get screenshot width 10000 quality 80");
        ViewGroup pad = (ViewGroup) remote().getView().findViewById(R.id.mouseTouchPad);
        ScreenArea screen = (ScreenArea) pad.getChildAt(0);
        // Either a new screenshot is pending or the current one already has the server's screen
        // width.
        await(() -> screen.getScreenshotNew() != null || screen.getScreenshotCurrent().getWidth() == DesktopServer.SCREEN_WIDTH);
        StartTest.save(activity, "desktop");

        touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        received("mouse pad down");
        touch(pad, MotionEvent.ACTION_MOVE, 150, 140);
        received("mouse cursor ");
        touch(pad, MotionEvent.ACTION_UP, 150, 140);
        received("mouse pad up");
        int edge = pad.getWidth() - 2;
        touch(pad, MotionEvent.ACTION_DOWN, edge, 100);
        // Here the two-pointer edge touch is reported as down 0 move 0, where the mouse remote
        // reports down 2 move 1.
        received("mouse pointers down 0 move 0 (" + edge + ",100) (" + (edge - 10) + ",100)");
        touch(pad, MotionEvent.ACTION_UP, edge, 100);
        tap(R.id.mouseButtonLeft);
        tap(R.id.mouseButtonRight);
        received("mouse left down", "mouse left up", "mouse right down", "mouse right up");

        // The desktop remote starts in full screen; each fullscreen click flips the flag.
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        click(R.id.desktopFullscreen);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        click(R.id.desktopFullscreen);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // Close, Windows, show desktop and switch screen, in that order; close sends code 208 and
        // show desktop 205.
        click(R.id.desktopClose);
        click(R.id.desktopWindows);
        click(R.id.desktopShowDesktop);
        click(R.id.desktopSwitchScreen);
        received("keyboard key 208 click", "keyboard key " + KeyEvent.KEYCODE_WINDOW + " click", "keyboard key 205 click",
                "next screen");
        backShowsOverviewWithToolbar();
    }

    /** Back from a full-screen remote: the overview, out of full screen, with the toolbar, any orientation, indexed. */
    private void backShowsOverviewWithToolbar() throws Exception {
        // Waits for the toolbar as well as the overview before checking the window flags and the
        // orientation.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        await(() -> remote() instanceof FragmentRemotesOverview && activity.isToolbarVisible());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // The most recently started app-index action must point at the overview path under the
        // app's package.
        java.util.List<Action> started = AppIndex.AppIndexApi.getStartedActions();
        Action indexed = started.get(started.size() - 1);
        assertEquals("android-app://" + app().getPackageName() + "/rcc/overview", indexed.getUrl().toString());
    }

    @Test
    public void purchasedPresenterSendsSlidesPointerAndTakesColoursFromScreenshots() throws Exception {
        open(R.id.remote_quick_5, FragmentPresenter.class);
        // Next and previous send the Down and Up arrow keys as clicks.
        click(R.id.presenterNext);
        click(R.id.presenterPrevious);
        click(R.id.presenterMute);
        click(R.id.presenterSwitchScreen);
        received("keyboard key " + KeyEvent.KEYCODE_DPAD_DOWN + " click", "keyboard key " + KeyEvent.KEYCODE_DPAD_UP + " click",
                "media mute", "next screen");

        View pad = remote().getView().findViewById(R.id.presenterScreenContainer);
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pad, MotionEvent.ACTION_MOVE, 120, 110);
        // Touches on the screen container send presenter pad down/up, and the move sends a
        // presenter pointer line.
        received("presenter pad down", "mouse presenter ");
        touch(pad, MotionEvent.ACTION_UP, 120, 110);
        received("presenter pad up");

        // Volume down acts as next and volume up as previous: the Down count grows by one, and the
        // Up count reaches 2, one from the button and one from the key.
        long next = count("keyboard key " + KeyEvent.KEYCODE_DPAD_DOWN + " click");
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        await(() -> count("keyboard key " + KeyEvent.KEYCODE_DPAD_DOWN + " click") == next + 1
                && count("keyboard key " + KeyEvent.KEYCODE_DPAD_UP + " click") == 2);

        received("get screenshot width ");
        // A screenshot narrower than its area once scaled to its height stays at the left edge
        ScreenArea area = new ScreenArea(activity);
        // A 160 x 90 shot scaled to the 100 px height is about 178 wide, far less than 400, so it
        // is drawn from the left and pixel (5,50) stays red, even after the pointer moves from 200
        // to 210.
        Bitmap shot = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        area.setScreenshotCurrent(shot);
        Bitmap drawn = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        area.draw(new Canvas(drawn));
        area.onFirstPointerDown();
        area.setTouchPoints(Arrays.asList(new Point(200, 50)));
        area.draw(new Canvas(drawn));
        area.setTouchPoints(Arrays.asList(new Point(210, 50)));
        area.draw(new Canvas(drawn));
        assertEquals(Color.RED, drawn.getPixel(5, 50));
        View nextButton = remote().getView().findViewById(R.id.presenterNext);
        // The next button's background turns into a GradientDrawable once colours have been taken
        // from a screenshot.
        await(() -> nextButton.getBackground() instanceof GradientDrawable);
        // The presenter asks for portrait, and backShowsOverviewWithToolbar checks that going back
        // releases it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        backShowsOverviewWithToolbar();
    }

    @Test
    public void purchasedMediaSendsMediaKeysLinksAndVolumeKeys() throws Exception {
        open(R.id.remote_quick_6, FragmentMedia.class);
        // Nine buttons, each sending one line in the order listed below; the two launch-link
        // buttons send open lines with their addresses in quotes.
        int[] buttons = {R.id.mediaPlay, R.id.mediaPrevious, R.id.mediaNext, R.id.mediaVolumeUp, R.id.mediaVolumeDown,
                R.id.mediaVolumeMute, R.id.mediaLaunchPlayer, R.id.mediaLaunchCV, R.id.mediaLaunchSC};
        for (int button : buttons) {
            click(button);
        }
        received("media play", "media previous", "media next", "media volume up", "media volume down", "media mute",
                "media launch player", "open \"http://music-site.example/?ref=rcc\"", "open \"http://soundcloud.com\"");
        // Hardware volume keys send the same media lines as the volume buttons, so each count
        // reaches 2.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN);
        await(() -> count("media volume up") == 2 && count("media volume down") == 2);
    }
}
