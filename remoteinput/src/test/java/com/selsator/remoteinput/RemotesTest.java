/*
 * Exercises each remote screen against a connected DesktopServer and checks the protocol lines the
 * server logs. The @Before method fakes Wi-Fi and billing, starts server and app, and connects
 * from the drawer. It treats the version request as the sign of a finished connection, then opens
 * the Remotes screen on its overview, where every test starts. Helpers turn taps and key presses
 * into MotionEvents and KeyEvents, and received and count read the server's log, which only grows
 * during a test. tearDown stops the app before the server so port 1927 is free.
 */
package com.selsator.remoteinput;

import static com.selsator.remoteinput.Host.app;
import static com.selsator.remoteinput.Host.await;
import static com.selsator.remoteinput.Host.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.selsator.remoteinput.remote.FragmentKeyboard;
import com.selsator.remoteinput.remote.FragmentKeyboardAdvanced;
import com.selsator.remoteinput.remote.FragmentMouse;
import com.selsator.remoteinput.remote.FragmentRemotesOverview;
import com.selsator.remoteinput.remote.TouchArea;
import com.selsator.remoteinput.upgrade.FragmentUpgrade;

import desktopserver.DesktopServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/** The remotes, from the app's start, against the desktop-server stand-in (a connected server). */
@RunWith(RobolectricTestRunner.class)
public class RemotesTest {

    private DesktopServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void connect() throws Exception {
        Host.wifi();
        Host.billing();
        server = new DesktopServer("Office PC", null).start();
        controller = Host.start();
        activity = controller.get();
        Host.connectFromDrawer(activity, "Office PC");
        // Waits up to 10000 ms for the version request here, twice the 5000 ms allowed for each
        // later line.
        assertTrue(server.awaitReceived("get server version", 10000));
        activity.findViewById(R.id.mainMenuCardRemotes).performClick();
        // Remotes are child fragments of the Remotes screen, and Host.remote returns the one in
        // mainRemoteFrame.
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

    /**
     * The remote must be resumed, not only attached, so its views exist and it takes input.
     */
    private void open(int tile, Class<?> type) throws Exception {
        activity.findViewById(tile).performClick();
        await(() -> type.isInstance(remote()) && remote().isResumed());
    }

    private void key(int action, int keyCode) {
        // Key events go through the activity, so whichever view or fragment handles keys on a
        // device gets them; this constructor gives no repeat count and no meta state.
        activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the meta state is 0; the event goes straight
        // to the view, so x and y are in the view's own frame.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * A down and an up at (1,1) inside the view, for buttons that react to touch rather than to
     * click.
     */
    private void tap(int id) {
        View view = remote().getView().findViewById(id);
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }

    /**
     * Each line is awaited in turn for up to 5000 ms, so the total wait can reach 5000 ms per
     * line; the line itself is the failure message.
     */
    private void received(String... lines) throws Exception {
        for (String line : lines) {
            assertTrue(line, server.awaitReceived(line, 5000));
        }
    }

    private long count(String line) {
        // Counts exact matches in the server's log so far.
        return server.getReceived().stream().filter(line::equals).count();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void overviewListTilesAndDrawerOpenRemotesAndBackReturns() throws Exception {
        StartTest.save(activity, "overview");
        open(R.id.remote_quick_1, FragmentMouse.class);
        // A single ACTION_UP for back leaves the mouse remote for the overview.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        await(() -> remote() instanceof FragmentRemotesOverview);

        // The list of remotes uses the devicesContainer id too, and its clickable row is two
        // parents above the label.
        View item = findText(activity.findViewById(R.id.devicesContainer), app().getString(R.string.remote_keyboard));
        ((View) item.getParent().getParent()).performClick();
        await(() -> remote() instanceof FragmentKeyboard && remote().isResumed());
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        await(() -> remote() instanceof FragmentRemotesOverview);

        activity.findViewById(R.id.mainNavigationItemRemotes).performClick();
        // The drawer's remote entries are found by child id; as the awaits show, 5 opens
        // FragmentKeyboardAdvanced and 0 opens FragmentMouse.
        activity.findViewById(R.id.mainNavigationRemotesContainer).findViewById(5).performClick();
        await(() -> remote() instanceof FragmentKeyboardAdvanced && remote().isResumed());
        // Opened on its own, the advanced keyboard shows the keyboardCustom row, whereas another
        // test finds it GONE inside the keyboard remote.
        assertEquals(View.VISIBLE, remote().getView().findViewById(R.id.keyboardCustom).getVisibility());

        // Back (down and up) on the Remotes screen, with two remotes stacked, returns to the one below
        activity.findViewById(R.id.mainNavigationRemotesContainer).findViewById(0).performClick();
        await(() -> remote() instanceof FragmentMouse && remote().isResumed());
        activity.getCurrentContentFragment().getView().requestFocus();
        // Both down and up are sent here, unlike the single up used above.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        await(() -> remote() instanceof FragmentKeyboardAdvanced && remote().isResumed());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mouseSendsPointersScrollButtonsAndKeys() throws Exception {
        open(R.id.remote_quick_1, FragmentMouse.class);
        View pad = remote().getView().findViewById(R.id.mouseTouchPad);
        touch(pad, MotionEvent.ACTION_DOWN, 50, 60);
        // One finger down at (50,60) logs pad down and one pointer with move count 1.
        received("mouse pad down", "mouse pointers down 1 move 1 (50,60)");
        TouchArea area = (TouchArea) ((ViewGroup) pad).getChildAt(0);
        // After the pause, drawing a duplicate point at the same spot must give the same pixels as
        // drawing it once.
        Thread.sleep(1500);
        Point finger = new Point(50, 60);
        assertTrue(drawn(area, Arrays.asList(finger)).sameAs(drawn(area, Arrays.asList(finger, new Point(finger)))));
        touch(pad, MotionEvent.ACTION_MOVE, 70, 90);
        // The move counter in the line is not fixed, so it is matched with \d+ and only the
        // position (70,90) is exact.
        await(() -> server.getReceived().stream().anyMatch(line -> line.matches("mouse pointers down 1 move \\d+ \\(70,90\\)")));
        touch(pad, MotionEvent.ACTION_UP, 70, 90);
        received("mouse pad up");

        // A finger two pixels from the right edge reports two pointers, the second 10 pixels to
        // its left; a pad 200 wide would give (198,100) (188,100).
        int edge = pad.getWidth() - 2;
        touch(pad, MotionEvent.ACTION_DOWN, edge, 100);
        assertTrue(server.awaitReceived("mouse pointers down 2 move 1 (" + edge + ",100) (" + (edge - 10) + ",100)", 5000));
        touch(pad, MotionEvent.ACTION_UP, edge, 100);

        tap(R.id.mouseButtonLeft);
        tap(R.id.mouseButtonRight);
        received("mouse left down", "mouse left up", "mouse right down", "mouse right up");

        // The keyboard button must show the soft keyboard; the key events that follow go through
        // the activity.
        remote().getView().findViewById(R.id.mouseKeyboard).performClick();
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(input).isSoftInputVisible());
        // The KEYCODE_UNKNOWN pair comes before the letter, and A and ENTER are sent only as
        // ACTION_UP, yet the server must log the text "a" and an ENTER click.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_UNKNOWN);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
        received("keyboard text \"a\"", "keyboard key " + KeyEvent.KEYCODE_ENTER + " click");
    }

    /** The touch area drawn with these touch points. */
    private Bitmap drawn(TouchArea area, List<Point> points) {
        // Fixed 200x200 bitmaps let two drawings be compared pixel by pixel with sameAs.
        area.setTouchPoints(points);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        area.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void keyboardSendsTextSpecialKeysAndHeldModifiers() throws Exception {
        open(R.id.remote_quick_2, FragmentKeyboard.class);
        // The Tab key being shown means the keyboard page is laid out and can take touches.
        await(() -> activity.findViewById(R.id.keyboardTab) != null && activity.findViewById(R.id.keyboardTab).isShown());
        // This KeyEvent constructor makes an ACTION_MULTIPLE event that carries a string, which
        // must reach the server as one text line.
        activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "hello", 0, 0));
        received("keyboard text \"hello\"");

        // Pairs of view id and Android key code; each tap must log that code as down, then up.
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

        // Modifiers latch: the first tap logs only down, and no up may appear within 300 ms; the
        // second tap logs the up.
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

    private void tapKey(int id) {
        View key = activity.findViewById(id);
        touch(key, MotionEvent.ACTION_DOWN, 1, 1);
        touch(key, MotionEvent.ACTION_UP, 1, 1);
    }

    @Test
    public void keyboardAdvancedPageSendsFunctionAndShortcutKeys() throws Exception {
        open(R.id.remote_quick_2, FragmentKeyboard.class);
        // The keyboard remote holds its pages as child fragments; index 1 is the advanced page,
        // whose views can be clicked without swiping to it.
        FragmentKeyboardAdvanced advanced = (FragmentKeyboardAdvanced) remote().getChildFragmentManager().getFragments().get(1);
        int[] functionKeys = {R.id.keyboardF1, R.id.keyboardF2, R.id.keyboardF3, R.id.keyboardF4, R.id.keyboardF5,
                R.id.keyboardF6, R.id.keyboardF7, R.id.keyboardF8, R.id.keyboardF9, R.id.keyboardF10, R.id.keyboardF11,
                R.id.keyboardF12};
        for (int i = 0; i < functionKeys.length; i++) {
            advanced.getView().findViewById(functionKeys[i]).performClick();
            // F1 to F12 are consecutive codes from KEYCODE_F1, each logged as a single click.
            received("keyboard key " + (KeyEvent.KEYCODE_F1 + i) + " click");
        }
        int[] shortcuts = {R.id.keyboardCopy, R.id.keyboardPaste, R.id.keyboardSelectAll, R.id.keyboardCut,
                R.id.keyboardShowDesktop, R.id.keyboardZoomIn, R.id.keyboardZoomOut, R.id.keyboardClose,
                R.id.keyboardShutdown};
        for (int i = 0; i < shortcuts.length; i++) {
            advanced.getView().findViewById(shortcuts[i]).performClick();
            // The shortcuts send codes counting up from 201 in this array's order; keyboardCut,
            // the fourth, sends 204.
            received("keyboard key " + (201 + i) + " click");
        }
        // Inside the keyboard remote, the custom row is GONE.
        assertEquals(View.GONE, advanced.getView().findViewById(R.id.keyboardCustom).getVisibility());
    }

    @Test
    public void shortcutsRemoteShowsFullUiWithCustomKeys() throws Exception {
        open(R.id.remote_quick_3, FragmentKeyboardAdvanced.class);
        assertEquals(View.VISIBLE, remote().getView().findViewById(R.id.keyboardCustom).getVisibility());
        int[] customKeys = {R.id.keyboardC1, R.id.keyboardC2, R.id.keyboardC3, R.id.keyboardC4, R.id.keyboardC5,
                R.id.keyboardC6, R.id.keyboardC7, R.id.keyboardC8, R.id.keyboardC9, R.id.keyboardC10, R.id.keyboardC11,
                R.id.keyboardC12};
        for (int i = 0; i < customKeys.length; i++) {
            remote().getView().findViewById(customKeys[i]).performClick();
            // The custom keys count up from 221, so C1 sends 221 and C12 sends 232.
            received("keyboard key " + (221 + i) + " click");
        }
    }

    @Test
    public void notIncludedRemotesOpenTheLargerAppsStorePage() throws Exception {
        // These tiles open no remote: each starts a view intent for the store details page of
        // MobileApp.PACKAGE_RCC, and the overview stays shown.
        int[] tiles = {R.id.remote_quick_4, R.id.remote_quick_5, R.id.remote_quick_6};
        for (int tile : tiles) {
            activity.findViewById(tile).performClick();
            // getNextStartedActivity consumes the intent, so each tile's check sees only its own
            // launch.
            assertEquals("market://details?id=" + MobileApp.PACKAGE_RCC,
                    shadowOf(activity).getNextStartedActivity().getDataString());
            assertTrue(remote() instanceof FragmentRemotesOverview);
        }
    }

    @Test
    public void lockedRemoteAsksToUnlockLaterStaysAndUnlockOpensUpgrade() throws Exception {
        View media = findText(activity.findViewById(R.id.devicesContainer), app().getString(R.string.remote_media));
        // The lock sits in the media row, two parents above its label.
        View lock = ((View) media.getParent().getParent()).findViewById(R.id.remote_item_upgrade_container);
        lock.performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.upgrade_remote_locked), shadowOf(prompt).getTitle().toString());
        // The negative button keeps the overview; the positive one, after a second tap, opens
        // FragmentUpgrade.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> !prompt.isShowing());
        assertTrue(remote() instanceof FragmentRemotesOverview);

        lock.performClick();
        // The dismissed dialog stays the latest until another is shown, so the wait requires a
        // different one.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> activity.getCurrentContentFragment() instanceof FragmentUpgrade);
    }
}
