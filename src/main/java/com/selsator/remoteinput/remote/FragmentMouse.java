/*
 * Turns the screen into a touch pad with two mouse buttons. Button and pad down/up events go over
 * the app's network at high priority, and pointer positions go at low priority. Touch listeners on
 * the UI thread record the current pointers in lastTouchPoints and set touchPadDown. A background
 * thread started in onResume polls every 10 ms and, once cursorUpdateInterval has passed, packs
 * those pointers in dip, together with the down and move counters, into a pointer command. onPause
 * clears shouldUpdateCursor so the thread exits, and the next onResume starts a new one. A layout
 * listener hides the keyboard button and the ad banner while the soft keyboard appears to be open.
 */
package com.selsator.remoteinput.remote;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.selsator.remoteinput.MobileApp;
import com.selsator.remoteinput.R;
import com.selsator.remoteinput.command.Command;
import com.selsator.remoteinput.command.CommandsV3;
import com.selsator.remoteinput.helper.DataHelper;
import com.selsator.remoteinput.helper.HintHelper;
import com.selsator.remoteinput.helper.SettingsHelper;
import com.selsator.remoteinput.helper.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class FragmentMouse extends Fragment {

    View mouseFragment;
    MobileApp app;

    Remote currentRemote;

    RelativeLayout mouseRoot;
    RelativeLayout buttonKeyboard;
    RelativeLayout buttonBar;
    RelativeLayout buttonLeft;
    RelativeLayout buttonRight;
    RelativeLayout touchPad;
    RelativeLayout scrollBar;
    TouchArea touchArea;

    boolean buttonLeftDown = false;
    boolean buttonRightDown = false;
    boolean touchPadDown = false;
    boolean keyboardVisible = false;

    /**
     * Volatile because the UI thread writes these and the timer thread reads them; a thread stops
     * once it no longer matches updateTimer.
     */
    volatile boolean shouldUpdateCursor = false;
    volatile Thread updateTimer;
    boolean isUpdatingCursor = false;
    boolean isInOneFingerScrollMode = false;
    long lastCursorUpdate = 0;

    /**
     * Minimum milliseconds between pointer packets. Because the tick sleeps 10 ms and requires a
     * gap strictly greater than the interval, a last update at 1000 with ticks at 1010, 1020 and
     * 1030 sends next at 1030 under the default.
     */
    public static final int CURSOR_UPDATE_INTERVAL_DEFAULT = 20;
    public static final int CURSOR_UPDATE_INTERVAL_SLOW = 40;
    int cursorUpdateInterval = CURSOR_UPDATE_INTERVAL_DEFAULT;

    /**
     * Each touch event replaces this with a new list rather than changing it in place, so the
     * timer thread reads a complete set of points.
     */
    volatile List<Point> lastTouchPoints = new ArrayList<>();
    /**
     * downEventCount rises with every pad press; moveEventCount resets to 0 on each press and
     * rises with every pointer packet, so each packet carries its press and its position within
     * that press.
     */
    int downEventCount = 0;
    int moveEventCount = 0;

    int screenWidthDip;
    int screenHeightDip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (MobileApp) getActivity().getApplication();
        mouseFragment = inflater.inflate(R.layout.fragment_remote_mouse, container, false);

        setupUI();

        // Unlike the media screen, this takes the first remote in the list rather than looking one
        // up by id.
        currentRemote = app.getRemotes().getRemotesList().get(0);

        return mouseFragment;
    }

    private void setupUI() {
        buttonBar = (RelativeLayout) mouseFragment.findViewById(R.id.mouseButtonBar);
        buttonLeft = (RelativeLayout) mouseFragment.findViewById(R.id.mouseButtonLeft);
        buttonRight = (RelativeLayout) mouseFragment.findViewById(R.id.mouseButtonRight);
        buttonKeyboard = (RelativeLayout) mouseFragment.findViewById(R.id.mouseKeyboard);
        touchPad = (RelativeLayout) mouseFragment.findViewById(R.id.mouseTouchPad);
        scrollBar = (RelativeLayout) mouseFragment.findViewById(R.id.mouseScrollBar);

        buttonKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiHelper.showKeyboard(getActivity());
            }
        });

        buttonLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Only DOWN and UP change the colour and send a command; returning true consumes
                // the touch so the later UP reaches this listener.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        buttonLeftDown = true;
                        v.setBackgroundColor(getResources().getColor(R.color.theme_dark));
                        sendCommand(new byte[]{CommandsV3.cmd_mouse_left_action, CommandsV3.cmd_action_down});
                        break;
                    case MotionEvent.ACTION_UP:
                        buttonLeftDown = false;
                        v.setBackgroundColor(getResources().getColor(R.color.theme_default));
                        sendCommand(new byte[]{CommandsV3.cmd_mouse_left_action, CommandsV3.cmd_action_up});
                        break;
                }
                return true;
            }
        });

        buttonRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        buttonRightDown = true;
                        v.setBackgroundColor(getResources().getColor(R.color.theme_dark));
                        sendCommand(new byte[]{CommandsV3.cmd_mouse_right_action, CommandsV3.cmd_action_down});
                        break;
                    case MotionEvent.ACTION_UP:
                        buttonRightDown = false;
                        v.setBackgroundColor(getResources().getColor(R.color.theme_default));
                        sendCommand(new byte[]{CommandsV3.cmd_mouse_right_action, CommandsV3.cmd_action_up});
                        break;
                }
                return true;
            }
        });

        touchArea = new TouchArea(getActivity());
        touchPad.addView(touchArea);
        touchPad.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    // getAction is compared without masking, so only the gesture's first finger
                    // arrives here as DOWN, and every pointer present at that moment is recorded.
                    case MotionEvent.ACTION_DOWN:
                        touchPadDown = true;
                        if (motionEvent.getPointerCount() == 1) {
                            touchArea.onFirstPointerDown();
                        }
                        downEventCount++;
                        moveEventCount = 0;
                        List<Point> downPoints = new ArrayList<>();
                        for (int i = 0; i < motionEvent.getPointerCount(); i++) {
                            Point currentPoint = new Point((int) motionEvent.getX(i), (int) motionEvent.getY(i));
                            downPoints.add(currentPoint);
                        }
                        lastTouchPoints = downPoints;
                        // Scroll mode is decided once, from where the press starts, and stays
                        // fixed until UP.
                        isInOneFingerScrollMode = isOneFingerScroll(lastTouchPoints);
                        sendCommand(new byte[]{CommandsV3.cmd_mouse_pad_action, CommandsV3.cmd_action_down});
                        break;
                    case MotionEvent.ACTION_UP:
                        // At the final UP only one pointer remains, which ends the pad press and
                        // clears the drawing.
                        if (motionEvent.getPointerCount() == 1) {
                            touchPadDown = false;
                            touchArea.onAllPointersUp();
                        }
                        isInOneFingerScrollMode = false;
                        sendCommand(new byte[]{CommandsV3.cmd_mouse_pad_action, CommandsV3.cmd_action_up});
                        break;
                    case MotionEvent.ACTION_MOVE:
                        List<Point> movedPoints = new ArrayList<>();
                        for (int i = 0; i < motionEvent.getPointerCount(); i++) {
                            Point currentPoint = new Point((int) motionEvent.getX(i), (int) motionEvent.getY(i));
                            movedPoints.add(currentPoint);
                        }
                        lastTouchPoints = movedPoints;
                        // Moves only update the stored points and the drawing; the timer thread
                        // sends them, so no packet leaves from here.
                        touchArea.setTouchPoints(lastTouchPoints);
                        break;
                }
                // Invalidating after every event makes TouchArea redraw for each touch change.
                touchArea.invalidate();
                return true;
            }
        });

        mouseRoot = (RelativeLayout) mouseFragment.findViewById(R.id.mouseRoot);
        mouseRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // The root view's height minus this layout's height is the space taken by
                    // other content. With heightPixels 1920, a difference of 700 gives
                    // 700*100/1920 = 36 in integer maths, which counts as keyboard shown, while
                    // 300 gives 15.
                    int heightDiff = mouseRoot.getRootView().getHeight() - mouseRoot.getHeight();
                    int heightMax = getActivity().getResources().getDisplayMetrics().heightPixels;
                    if (heightDiff * 100 / heightMax > 33) { // if more than 33% of the screen, its probably a keyboard...
                        // Global layout fires often, so the flag makes each fade run only when the
                        // detected state changes.
                        if (!keyboardVisible) {
                            keyboardVisible = true;
                            UiHelper.fadeOutView(buttonKeyboard, UiHelper.ANIMATION_DURATION_DEFAULT, 250);
                            app.getAds().fadeOutAdBanner(mouseFragment);
                        }
                    } else {
                        if (keyboardVisible) {
                            keyboardVisible = false;
                            UiHelper.fadeInView(buttonKeyboard, UiHelper.ANIMATION_DURATION_DEFAULT, 250);
                            app.getAds().fadeInAdBanner(mouseFragment);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private void checkLicense(Remote remote) {
        if (!remote.isUnlocked(app)) {
            remote.requestUnlock(app);
        }
    }

    /**
     * Each call starts a new thread and stores it in updateTimer; any older thread sees that it is
     * no longer updateTimer at its next check and ends.
     */
    private void startUpdateTimer() {
        shouldUpdateCursor = true;
        isUpdatingCursor = true;
        updateTimer = new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        updateTimerTick();
                        try {
                            sleep(10);
                        } catch (Exception e) {
                        }
                        // Checked after each sleep, so a stop or a replacement takes effect within
                        // about one 10 ms cycle.
                        if (!shouldUpdateCursor || updateTimer != this) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isUpdatingCursor = false;
            }
        };
        updateTimer.start();
    }

    /**
     * Only clears the flag; the running thread exits on its own at its next loop check.
     */
    private void stopUpdateTimer() {
        shouldUpdateCursor = false;
    }

    private void updateTimerTick() {
        try {
            long now = System.currentTimeMillis();
            // A packet needs three things: the interval elapsed, the pad held, and at least one
            // recorded point; otherwise the tick does nothing.
            if (now - lastCursorUpdate > cursorUpdateInterval && touchPadDown && lastTouchPoints.size() > 0) {
                moveEventCount++;
                List<Point> toSendTouchPoints = new ArrayList<>();
                // Copying the volatile list lets the scroll point be appended without touching the
                // list the UI thread replaces.
                toSendTouchPoints.addAll(lastTouchPoints);

                if (isInOneFingerScrollMode) {
                    // In scroll mode a second point 10 px left of the finger is added, so the
                    // packet holds two pointers instead of one.
                    Point simulatedScrollPoint = new Point(toSendTouchPoints.get(0).x - 10, toSendTouchPoints.get(0).y);
                    toSendTouchPoints.add(simulatedScrollPoint);
                }

                byte[] identifier = CommandsV3.buildCommand(CommandsV3.cmd_mouse, CommandsV3.cmd_mouse_pointers);
                // Only the bytes at indices 2 and 3 of each four-byte result are kept, so each
                // counter and coordinate takes two bytes. The data is 4 index bytes followed by 4
                // bytes per pointer; two pointers give 12 bytes.
                byte[] downEventIndexFull = DataHelper.getBytesFromInt(downEventCount);
                byte[] moveEventIndexFull = DataHelper.getBytesFromInt(moveEventCount);
                byte[] downAndMoveIndex = new byte[]{
                    downEventIndexFull[2],
                    downEventIndexFull[3],
                    moveEventIndexFull[2],
                    moveEventIndexFull[3]
                };

                byte[] pointerData = new byte[toSendTouchPoints.size() * 4];
                for (int i = 0; i < toSendTouchPoints.size(); i++) {
                    // Positions are converted from pixels to dip before packing, so they do not
                    // depend on screen density.
                    byte[] positionX = DataHelper.getBytesFromInt(UiHelper.pxToDip(toSendTouchPoints.get(i).x, getActivity()));
                    byte[] positionY = DataHelper.getBytesFromInt(UiHelper.pxToDip(toSendTouchPoints.get(i).y, getActivity()));
                    int offset = i * 4;
                    pointerData[offset + 0] = positionX[2];
                    pointerData[offset + 1] = positionX[3];
                    pointerData[offset + 2] = positionY[2];
                    pointerData[offset + 3] = positionY[3];
                }

                byte[] data = DataHelper.concatenateByteArrays(downAndMoveIndex, pointerData);

                Command cursorCommand = new Command(identifier, data);
                // Low priority and no receiver callback; a lost position is superseded by the next
                // tick.
                cursorCommand.setPriority(Command.PRIORITY_LOW);
                app.getNetwork().sendCommand(cursorCommand);

                lastCursorUpdate = now;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendCommand(byte[] value) {
        // Button and pad events share the mouse identifier; the value is the two-byte action pair
        // chosen by the listener.
        byte[] identifier = CommandsV3.buildCommand(CommandsV3.cmd_mouse);
        Command mouseCommand = new Command(identifier, value);
        mouseCommand.setPriority(Command.PRIORITY_HIGH);
        app.getNetwork().sendCommand(mouseCommand);
    }

    private Point getDIPValues(Point pixelPoint) {
        Point dipPoint = new Point();
        dipPoint.x = UiHelper.pxToDip(pixelPoint.x, getActivity());
        dipPoint.y = UiHelper.pxToDip(pixelPoint.y, getActivity());
        return dipPoint;
    }

    /**
     * Reads lastTouchPoints, which the caller assigns just before. With a pad width of 1000,
     * scrolling starts past 900: an x of 950 returns true, and an x of exactly 900 returns false.
     */
    private boolean isOneFingerScroll(List<Point> touchPoints) {
        // A single finger in the rightmost tenth of the touch pad is interpreted as one finger scroll
        if (touchPoints.size() == 1) {
            int scrollAreaStart = touchPad.getWidth() * 9 / 10;
            if (lastTouchPoints.get(0).x > scrollAreaStart) {
                return true;
            }
        }
        return false;
    }

    private void setupKeyEventListener() {
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // No volume data is set here, unlike on the media screen.
        getView().setOnKeyListener(new KeyboardListener(app));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Settings are reread on every resume, so a change made elsewhere applies when the user
        // returns.
        if (DataHelper.getSetting(SettingsHelper.PREF_LOW_UPDATE_FREQUENCY, false, app)) {
            cursorUpdateInterval = CURSOR_UPDATE_INTERVAL_SLOW;
        } else {
            cursorUpdateInterval = CURSOR_UPDATE_INTERVAL_DEFAULT;
        }

        if (DataHelper.getSetting(SettingsHelper.PREF_LOW_HARDWARE_PERFORMANCE, false, app)) {
            touchArea.setLowPerformanceMode(true);
        } else {
            touchArea.setLowPerformanceMode(false);
        }

        // Paired with stopUpdateTimer in onPause, so one timer thread serves each resumed period.
        startUpdateTimer();

        UiHelper.toggleFullScreen(false, getActivity());
        UiHelper.unlockScreenOrientation(getActivity());

        screenHeightDip = UiHelper.getScreenHeightDip(getActivity());
        screenWidthDip = UiHelper.getScreenWidthDip(getActivity());

        setupKeyEventListener();

        // Check license
        checkLicense(currentRemote);

        app.getHints().showHint(HintHelper.HINT_MOUSE_MULTITOUCH, 3);

        app.getAds().showInterstitial();
        app.getAds().showAdBanner(mouseFragment);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here keeps the thread from sending pointer packets while the fragment is not in
        // the foreground.
        stopUpdateTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
