/*
 * Mouse remote screen: it turns touches on a pad and two buttons into mouse commands for the
 * network. Button presses and pad down/up events are sent at once at high priority. Finger
 * positions are stored by the UI thread in a shared list. A background thread started in onResume
 * reads that list and sends it as a low-priority pointer packet at a throttled rate. onPause stops
 * this thread. A layout listener infers soft-keyboard visibility from the root height and fades
 * the keyboard button and ad banner.
 */
package com.selsator.remotecontrolcollection.remote;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandsV3;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.HintHelper;
import com.selsator.remotecontrolcollection.helper.SettingsHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class FragmentMouse extends Fragment {

    MobileApp app;

    View mouseFragment;
    RelativeLayout mouseRoot;
    RelativeLayout buttonBar;
    RelativeLayout buttonLeft;
    RelativeLayout buttonRight;
    RelativeLayout buttonKeyboard;
    RelativeLayout touchPad;
    RelativeLayout scrollBar;

    TouchArea touchArea;

    Remote currentRemote;

    /**
     * Pressed states of the three touch targets; touchPadDown gates whether the background thread
     * sends cursor packets at all.
     */
    boolean buttonLeftDown = false;
    boolean buttonRightDown = false;

    boolean touchPadDown = false;

    boolean keyboardVisible = false;

    /**
     * Written on the UI thread and read by the timer thread, hence volatile. Clearing
     * shouldUpdateCursor or replacing updateTimer ends the running thread's loop.
     */
    volatile boolean shouldUpdateCursor = false;
    volatile Thread updateTimer;
    boolean isUpdatingCursor = false;
    boolean isInOneFingerScrollMode = false;


    long lastCursorUpdate = 0;
    /**
     * Minimum milliseconds between two pointer packets; onResume picks the slow value when the low
     * update frequency setting is on.
     */
    public static final int CURSOR_UPDATE_INTERVAL_DEFAULT = 20;
    public static final int CURSOR_UPDATE_INTERVAL_SLOW = 40;
    int cursorUpdateInterval = CURSOR_UPDATE_INTERVAL_DEFAULT;

    /**
     * Always replaced by a fresh list, never changed in place, so the timer thread reading the
     * volatile field sees a complete list of points.
     */
    volatile List<Point> lastTouchPoints = new ArrayList<Point>();

    /**
     * downEventCount rises once per pad touch-down, and moveEventCount restarts at 0 then. Each
     * pointer packet is therefore tagged with its gesture number and its sequence number within
     * that gesture.
     */
    int downEventCount = 0;
    int moveEventCount = 0;

    int screenHeightDip;
    int screenWidthDip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // get app instance
        app = (MobileApp) getActivity().getApplication();

        // inflate UI layout from xml
        mouseFragment = inflater.inflate(R.layout.fragment_remote_mouse, container, false);
        setupUI();

        // setup references
        currentRemote = app.getRemotes().getRemotesList().get(0);

        return mouseFragment;
    }

    private void setupUI() {

        // setup references
        buttonBar = (RelativeLayout) mouseFragment.findViewById(R.id.mouseButtonBar);
        buttonLeft = (RelativeLayout) mouseFragment.findViewById(R.id.mouseButtonLeft);
        buttonRight = (RelativeLayout) mouseFragment.findViewById(R.id.mouseButtonRight);
        buttonKeyboard = (RelativeLayout) mouseFragment.findViewById(R.id.mouseKeyboard);
        touchPad = (RelativeLayout) mouseFragment.findViewById(R.id.mouseTouchPad);
        scrollBar = (RelativeLayout) mouseFragment.findViewById(R.id.mouseScrollBar);

        // setup onClickListeners
        buttonKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiHelper.showKeyboard(getActivity());
            }
        });
        // Returning true claims the gesture so the same listener also gets the matching ACTION_UP.
        // That UP event sends the release.
        buttonLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        buttonLeftDown = true;
                        v.setBackgroundColor(getResources().getColor(R.color.theme_dark));
                        // The payload is the button action byte followed by down or up;
                        // sendCommand prefixes the mouse command header.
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
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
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

        // setup touch pad
        touchArea = new TouchArea(getActivity());
        touchPad.addView(touchArea);
        touchPad.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getAction() is compared unmasked, so only plain DOWN, UP and MOVE match here;
                // additional-finger down/up events fall through and only trigger the redraw.
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        touchPadDown = true;
                        if (event.getPointerCount() == 1) {
                            touchArea.onFirstPointerDown();
                        }
                        // A new gesture gets a new index and its move counter restarts at 0.
                        downEventCount++;
                        moveEventCount = 0;

                        List<Point> downPoints = new ArrayList<Point>();
                        for (int i = 0 ; i < event.getPointerCount(); i++) {
                            Point currentPoint = new Point((int) event.getX(i), (int) event.getY(i));
                            downPoints.add(currentPoint);
                        }
                        lastTouchPoints = downPoints;
                        // Scroll mode is decided once at touch-down and kept for the whole gesture
                        // until ACTION_UP clears it.
                        isInOneFingerScrollMode = isOneFingerScroll(lastTouchPoints);

                        // send cursor update
                        sendCommand(new byte[]{CommandsV3.cmd_mouse_pad_action, CommandsV3.cmd_action_down});
                        break;

                    case MotionEvent.ACTION_UP:
                        // Only clears touchPadDown, which stops the timer from sending further
                        // pointer packets for this gesture.
                        if (event.getPointerCount() == 1) {
                            touchPadDown = false;
                            touchArea.onAllPointersUp();
                        }
                        isInOneFingerScrollMode = false;

                        // send cursor update
                        sendCommand(new byte[]{CommandsV3.cmd_mouse_pad_action, CommandsV3.cmd_action_up});
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Move events only record positions; the timer thread decides when they
                        // are sent, which throttles network traffic independently of the touch
                        // event rate.
                        List<Point> movedPoints = new ArrayList<Point>();
                        for (int i = 0 ; i < event.getPointerCount(); i++) {
                            Point currentPoint = new Point((int) event.getX(i), (int) event.getY(i));
                            movedPoints.add(currentPoint);
                        }
                        lastTouchPoints = movedPoints;
                        touchArea.setTouchPoints(lastTouchPoints);
                        break;
                }
                touchArea.invalidate();
                return true;
            }
        });

        // detect soft keyboard visibility from layout height changes
        mouseRoot = (RelativeLayout) mouseFragment.findViewById(R.id.mouseRoot);
        final ViewTreeObserver observer= mouseRoot.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                try {
                    // Compares how much of the window the root layout lost. Example: root view
                    // 1920 px, this layout 1100 px, screen 1920 px gives 820*100/1920 = 42, above
                    // 33, so the keyboard counts as shown. Any exception, such as getActivity()
                    // being null after detaching, is swallowed.
                    int heightDiff = mouseRoot.getRootView().getHeight() - mouseRoot.getHeight();
                    int heightMax =  getActivity().getResources().getDisplayMetrics().heightPixels;
                    int heightDiffRelative = ((heightDiff * 100) / heightMax);

                    if(heightDiffRelative > 33) {
                        // The flag makes the fades run only on a change of state, not on every
                        // layout pass.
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
     * Each call starts a new thread, and the updateTimer == this check makes an older thread still
     * running exit. Only the newest thread keeps sending.
     */
    private void startUpdateTimer() {
        shouldUpdateCursor = true;
        isUpdatingCursor = true;
        updateTimer = new Thread() {
            @Override
            public void run() {
                try {
                    // Ticks about every 10 ms; a failed sleep is ignored so the loop continues
                    // until stopped.
                    do {
                        updateTimerTick();
                        try {
                            sleep(10);
                        }
                        catch (Exception e) {
                            // prevent exception from killing the thread
                        }
                    } while (shouldUpdateCursor && updateTimer == this);
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
                isUpdatingCursor = false;
            }
        };
        updateTimer.start();
    }

    /**
     * Only clears the flag; the thread finishes its current tick and sleep before exiting.
     */
    private void stopUpdateTimer() {
        shouldUpdateCursor = false;
    }

    private void updateTimerTick() {
        try {
            long now = System.currentTimeMillis();
            // Sends only while the pad is pressed and has points, and only after more than
            // cursorUpdateInterval ms. With 20 ms and ticks landing 10 ms apart, a packet sent at
            // 1000 is followed by one at 1030, since 1020 is not past the limit.
            if (now - lastCursorUpdate > cursorUpdateInterval && touchPadDown && lastTouchPoints.size() > 0) {
                moveEventCount++;
                List<Point> toSendTouchPoints = new ArrayList<Point>();
                // Copies the shared list so that adding the simulated point below never alters the
                // list the UI thread published.
                toSendTouchPoints.addAll(lastTouchPoints);
                if (isInOneFingerScrollMode) {
                    // In scroll mode a second point 10 px left of the finger is added, so one
                    // finger on the pad's right edge is sent as a two-finger gesture.
                    Point simulatedScrollPoint = new Point(toSendTouchPoints.get(0).x - 10, toSendTouchPoints.get(0).y);
                    toSendTouchPoints.add(simulatedScrollPoint);
                }

                byte[] commandBytes = CommandsV3.buildCommand(CommandsV3.cmd_mouse, CommandsV3.cmd_mouse_pointers);
                byte[] downEventIndexFull = DataHelper.getBytesFromInt(downEventCount);
                byte[] moveEventIndexFull = DataHelper.getBytesFromInt(moveEventCount);
                // Keeps bytes 2 and 3 of each counter's array from getBytesFromInt, giving four
                // bytes: two for the gesture index, two for the move index.
                byte[] downAndMoveIndex = new byte[]{ downEventIndexFull[2], downEventIndexFull[3] , moveEventIndexFull[2] , moveEventIndexFull[3] };

                // Four bytes per point: two for x and two for y, both in dip. Example: two points
                // give 8 bytes, and 12 bytes after the header.
                byte[] pointersBytes = new byte[toSendTouchPoints.size() * 4];

                for (int i = 0; i < toSendTouchPoints.size(); i++) {
                    byte[] x = DataHelper.getBytesFromInt(UiHelper.pxToDip(toSendTouchPoints.get(i).x, getActivity()));
                    byte[] y = DataHelper.getBytesFromInt(UiHelper.pxToDip(toSendTouchPoints.get(i).y, getActivity()));
                    pointersBytes[(i*4)] = x[2];
                    pointersBytes[(i*4)+1] = x[3];
                    pointersBytes[(i*4)+2] = y[2];
                    pointersBytes[(i*4)+3] = y[3];
                }
                byte[] commandData = DataHelper.concatenateByteArrays(downAndMoveIndex, pointersBytes);

                Command mouseCursorCommand = new Command(commandBytes, commandData);
                // Low priority for frequent position packets, unlike the high-priority button and
                // pad down/up commands.
                mouseCursorCommand.setPriority(Command.PRIORITY_LOW);
                app.getNetwork().sendCommand(mouseCursorCommand);
                lastCursorUpdate = now;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefixes the caller's bytes with the mouse command header and sends at high priority, with
     * no sent-callback receiver.
     */
    private void sendCommand(byte[] data) {
        byte[] commandBytes = CommandsV3.buildCommand(CommandsV3.cmd_mouse);
        Command mouseCommand = new Command(commandBytes, data);
        mouseCommand.setPriority(Command.PRIORITY_HIGH);
        app.getNetwork().sendCommand(mouseCommand);
    }

    private Point getDIPValues(Point pixelPoint) {
        Point dpPoint = new Point();
        dpPoint.x = UiHelper.pxToDip(pixelPoint.x, getActivity());
        dpPoint.y = UiHelper.pxToDip(pixelPoint.y, getActivity());
        return dpPoint;
    }

    private boolean isOneFingerScroll(List<Point> touchPoints) {
        if (touchPoints.size() == 1) {
            // The rightmost tenth of the pad is the scroll strip. Example: width 1000 gives 900,
            // so a touch at x=950 starts scroll mode. It reads lastTouchPoints, which the caller
            // has just set to the same list.
            int scrollAreaStart = (touchPad.getWidth() * 9) / 10;
            if (lastTouchPoints.get(0).x > scrollAreaStart) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs from onResume because getView() is null before the view exists; focus is needed for key
     * events to reach the listener.
     */
    private void setupKeyEventListener() {
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new KeyboardListener(app));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // read settings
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

        // start cursor update timer
        startUpdateTimer();

        // leave full screen mode
        UiHelper.toggleFullScreen(false, getActivity());
        UiHelper.unlockScreenOrientation(getActivity());

        // save screen dimensions
        screenHeightDip = UiHelper.getScreenHeightDip(getActivity());
        screenWidthDip = UiHelper.getScreenWidthDip(getActivity());

        // setup onKeyEventListener
        setupKeyEventListener();

        // check license
        checkLicense(currentRemote);

        // show animated hint
        app.getHints().showHint(HintHelper.HINT_MOUSE_MULTITOUCH, 3);

        // ads
        app.getAds().showInterstitial();
        app.getAds().showAdBanner(mouseFragment);
    }

    @Override
    public void onPause() {
        // Stopping here pairs with the start in onResume, so no sending thread stays running while
        // the fragment is paused.
        super.onPause();

        // stop cursor update timer
        stopUpdateTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
