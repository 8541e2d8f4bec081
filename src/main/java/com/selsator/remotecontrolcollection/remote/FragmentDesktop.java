/*
 * Mirrors a remote computer's screen inside a touch pad and turns touches and button presses into
 * mouse commands sent over the app's network. Touch listeners store the newest finger positions in
 * shared fields. A background thread started in onResume polls those fields every 10 ms and sends
 * cursor or scroll data at most once per cursor interval. The same thread requests a screenshot
 * whenever the last request is older than screenUpdateInterval. Replies arrive through the
 * CommandReceiver callbacks, which are registered between onStart and onStop, and each screenshot
 * reply is drawn and then triggers the next request, so screenshots stream continuously until
 * onPause ends the polling loop.
 */
package com.selsator.remotecontrolcollection.remote;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandReceiver;
import com.selsator.remotecontrolcollection.command.CommandsV2;
import com.selsator.remotecontrolcollection.command.CommandsV3;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.SettingsHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class FragmentDesktop extends Fragment implements CommandReceiver {

    /**
     * Quality values are sent as a single byte in each screenshot request. onResume sets LOW or
     * HIGH depending on the low screen quality setting.
     */
    public static final int SCREEN_QUALITY_LOW = 45;
    public static final int SCREEN_QUALITY_NORMAL = 60;
    public static final int SCREEN_QUALITY_HIGH = 80;

    MobileApp app;
    Remote currentRemote;
    View desktopFragment;

    RelativeLayout bottomControls;
    RelativeLayout scrollBar;
    RelativeLayout buttonBar;
    RelativeLayout buttonLeft;
    RelativeLayout buttonRight;
    RelativeLayout buttonKeyboard;
    ScreenArea screenArea;
    RelativeLayout touchPad;
    RelativeLayout mouseRoot;
    RelativeLayout toolbarExtension;

    ImageView buttonFullscreen;
    ImageView buttonClose;
    ImageView buttonDesktop;
    ImageView buttonWindows;
    ImageView buttonSwitchScreen;

    /**
     * touchPadDown is also read by the timer thread, which sends cursor updates only while a
     * finger is on the pad.
     */
    boolean buttonLeftDown = false;
    boolean buttonRightDown = false;
    boolean touchPadDown = false;
    boolean keyboardVisible = false;
    /**
     * Starts true and is set to true again in onResume; toggleFullscreen flips it and
     * fadeControlBars reads it.
     */
    boolean isInFullScreen = true;

    int screenWidthDip;
    int screenHeightDip;
    /**
     * Volatile because the UI thread writes these and the timer thread reads them on every loop.
     * The loop ends when the flag turns false or when updateTimer points to a newer thread.
     */
    volatile boolean shouldUpdateCursor = false;
    volatile Thread updateTimer;
    boolean isUpdatingCursor = false;
    boolean isInOneFingerScrollMode = false;
    /**
     * Millisecond timestamps from System.currentTimeMillis that updateTimerTick compares against
     * the two intervals to rate-limit sending.
     */
    long lastCursorUpdate = 0;
    int cursorUpdateInterval = FragmentMouse.CURSOR_UPDATE_INTERVAL_DEFAULT;
    long lastScreenUpdate = 0;
    long lastScreenUpdateRequest = 0;
    /**
     * If no screenshot request has gone out for more than 2000 ms, the timer sends one, so the
     * stream restarts when no reply arrives to trigger the next request.
     */
    int screenUpdateInterval = 2000;
    int screenQuality = SCREEN_QUALITY_HIGH;
    /**
     * Divided by 100 and cast to a byte, so 10000 is sent as 100; values of 12800 or more fall
     * outside byte range and wrap to negative.
     */
    int screenWidth = 10000; // requested screen width, sent divided by 100

    /**
     * The touch listener always replaces this list rather than changing it. It is volatile so the
     * timer thread sees the newest list, and the timer copies it before adding points.
     */
    volatile List<Point> lastTouchPoints = new ArrayList<Point>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        app = (MobileApp) getActivity().getApplication();

        desktopFragment = inflater.inflate(R.layout.fragment_remote_desktop, container, false);

        setupUI();

        // Fixed to index 2 of the remotes list, so that list must hold at least three entries;
        // onResume checks this remote's unlock state.
        currentRemote = app.getRemotes().getRemotesList().get(2);

        return desktopFragment;
    }

    /**
     * Must run after desktopFragment is inflated, because every lookup here searches that view; it
     * also creates the ScreenArea and places it inside touchPad.
     */
    private void setupUI() {
        bottomControls = (RelativeLayout) desktopFragment.findViewById(R.id.desktopControlsBottom);
        buttonBar = (RelativeLayout) desktopFragment.findViewById(R.id.mouseButtonBar);
        buttonLeft = (RelativeLayout) desktopFragment.findViewById(R.id.mouseButtonLeft);
        buttonRight = (RelativeLayout) desktopFragment.findViewById(R.id.mouseButtonRight);
        buttonKeyboard = (RelativeLayout) desktopFragment.findViewById(R.id.mouseKeyboard);
        touchPad = (RelativeLayout) desktopFragment.findViewById(R.id.mouseTouchPad);
        scrollBar = (RelativeLayout) desktopFragment.findViewById(R.id.mouseScrollBar);
        toolbarExtension = (RelativeLayout) desktopFragment.findViewById(R.id.mainToolbarExtension);

        buttonFullscreen = (ImageView) desktopFragment.findViewById(R.id.desktopFullscreen);
        buttonClose = (ImageView) desktopFragment.findViewById(R.id.desktopClose);
        buttonWindows = (ImageView) desktopFragment.findViewById(R.id.desktopWindows);
        buttonDesktop = (ImageView) desktopFragment.findViewById(R.id.desktopShowDesktop);
        buttonSwitchScreen = (ImageView) desktopFragment.findViewById(R.id.desktopSwitchScreen);

        buttonKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiHelper.showKeyboard(getActivity());
            }
        });

        // Sends down on ACTION_DOWN and up on ACTION_UP as two-byte values under the cmd_mouse
        // identifier; other actions send nothing. Returning true keeps the rest of the gesture's
        // events coming to this listener.
        buttonLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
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

        // Same down/up handling as the left button, using the right-button action byte.
        buttonRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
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

        // ScreenArea starts with a bundled screenshot image and a white cursor until the first
        // screenshot reply replaces them.
        screenArea = new ScreenArea(getActivity());
        screenArea.setScreenshotCurrent(BitmapFactory.decodeResource(getResources(), R.drawable.screenshot));
        screenArea.setCursor(BitmapFactory.decodeResource(getResources(), R.drawable.cursor_white));

        // fit screenshot to canvas width in landscape mode
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenArea.setFitCanvasWidth(true);
        }

        touchPad.addView(screenArea);
        // getAction is compared without masking, so extra fingers going down or up arrive as
        // pointer actions and only reach the default branch and the redraw. ACTION_MOVE still
        // reports every active pointer.
        touchPad.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        touchPadDown = true;
                        if (event.getPointerCount() == 1) {
                            // first finger down
                            screenArea.onFirstPointerDown();
                        }
                        // Positions are in touchPad pixels. isOneFingerScroll reads
                        // lastTouchPoints, so this list must be assigned before that call.
                        List<Point> downPoints = new ArrayList<Point>();
                        for (int i = 0; i < event.getPointerCount(); i++) {
                            downPoints.add(new Point((int) event.getX(i), (int) event.getY(i)));
                        }
                        lastTouchPoints = downPoints;
                        isInOneFingerScrollMode = isOneFingerScroll(lastTouchPoints);
                        sendCommand(new byte[]{CommandsV3.cmd_mouse_pad_action, CommandsV3.cmd_action_down});
                        break;
                    case MotionEvent.ACTION_UP:
                        if (event.getPointerCount() == 1) {
                            touchPadDown = false;
                            screenArea.onAllPointersUp();
                        }
                        // Cleared so the next ACTION_DOWN decides the scroll mode afresh.
                        isInOneFingerScrollMode = false;
                        sendCommand(new byte[]{CommandsV3.cmd_mouse_pad_action, CommandsV3.cmd_action_up});
                        break;
                    case MotionEvent.ACTION_MOVE:
                        List<Point> movedPoints = new ArrayList<Point>();
                        for (int i = 0; i < event.getPointerCount(); i++) {
                            Point currentPoint = new Point((int) event.getX(i), (int) event.getY(i));
                            movedPoints.add(currentPoint);
                        }
                        lastTouchPoints = movedPoints;
                        // In scroll mode the points only feed the timer thread, which sends them
                        // as pointer data. The on-screen cursor and the control bar alpha stay
                        // unchanged.
                        if (!isInOneFingerScrollMode) {
                            screenArea.setTouchPoints(lastTouchPoints);
                            fadeControlBars();
                        }
                        break;
                    default:
                        break;
                }
                screenArea.invalidate();
                return true;
            }
        });

        mouseRoot = (RelativeLayout) desktopFragment.findViewById(R.id.mouseRoot);
        // Treats the soft keyboard as shown when the gap between the root view height and
        // mouseRoot height exceeds 33% of the display height. For example, a display of 1920 px
        // and mouseRoot at 1100 px give a gap of 820, which is 42%, so the keyboard button fades
        // out. The flag limits fades to changes of state. Errors such as a null activity after
        // detach, or division by a zero height, are swallowed.
        mouseRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                try {
                    final int heightDiff = mouseRoot.getRootView().getHeight() - mouseRoot.getHeight();
                    final int heightMax = getActivity().getResources().getDisplayMetrics().heightPixels;
                    final int keyboardHeightPercent = (heightDiff * 100 / heightMax);

                    if (keyboardHeightPercent > 33) {
                        if (!keyboardVisible) {
                            keyboardVisible = true;
                            UiHelper.fadeOutView(buttonKeyboard, UiHelper.ANIMATION_DURATION_DEFAULT, 250);
                        }
                    } else {
                        if (keyboardVisible) {
                            keyboardVisible = false;
                            UiHelper.fadeInView(buttonKeyboard, UiHelper.ANIMATION_DURATION_DEFAULT, 250);
                        }
                    }
                } catch (Exception ex) {
                    // ignore
                }

            }
        });

        buttonFullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullscreen();
            }
        });

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardListener.sendKeyCodeClick(208, app, FragmentDesktop.this);
            }
        });

        buttonWindows.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardListener.sendKeyCodeClick(KeyEvent.KEYCODE_WINDOW, app, FragmentDesktop.this);
            }
        });

        buttonDesktop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardListener.sendKeyCodeClick(205, app, FragmentDesktop.this);
            }
        });

        buttonSwitchScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike screenshot requests, this uses a CommandsV2 identifier and passes the
                // fragment to the network call together with the command.
                Command screenCommand = new Command(CommandsV2.cmd_request_screen_next);
                screenCommand.setPriority(Command.PRIORITY_HIGH);
                app.getNetwork().sendCommand(screenCommand, FragmentDesktop.this);
            }
        });

    }

    // remote state and data methods

    private void checkLicense(Remote remote) {
        // An unlock is requested only when the remote reports it is not unlocked for this app.
        if (!remote.isUnlocked(app)) {
            remote.requestUnlock(app);
        }
    }

    /**
     * Outside full screen both bars are fully opaque. In full screen, each bar's alpha drops as
     * the cursor's Y position nears that bar and stays between MINIMUM_CONTROL_ALPHA and
     * DEFAULT_CONTROL_ALPHA.
     */
    private void fadeControlBars() {
        float topAlpha = UiHelper.DEFAULT_CONTROL_ALPHA;
        float bottomAlpha = UiHelper.DEFAULT_CONTROL_ALPHA;

        if (!isInFullScreen) {
            topAlpha = 1;
            bottomAlpha = 1;
        } else {

            int cursor = screenArea.getCursorPositionY();
            int topStart = toolbarExtension.getMeasuredHeight() * 3;
            int topEnd = toolbarExtension.getMeasuredHeight();

            int bottomStart = mouseRoot.getMeasuredHeight() - bottomControls.getMeasuredHeight() * 3;
            int bottomEnd = mouseRoot.getMeasuredHeight() - bottomControls.getMeasuredHeight();

            // With a toolbar 100 px tall, topStart is 300 and topEnd is 100. A cursor at Y 200
            // gives (200-100)/300 ≈ 0.33 before clamping, and a cursor above Y 100 gives a
            // negative value that clamps to the minimum.
            if (cursor < topStart) {
                topAlpha = (float) (cursor - topEnd) / topStart;
                topAlpha = Math.min(UiHelper.DEFAULT_CONTROL_ALPHA, topAlpha);
                topAlpha = Math.max(UiHelper.MINIMUM_CONTROL_ALPHA, topAlpha);
            }

            // With mouseRoot 1000 px and bottom controls 100 px, the zone runs from 700 to 900. A
            // cursor at Y 800 gives 0.5, so the alpha becomes the default minus 0.5, floored at
            // the minimum.
            if (cursor > bottomStart) {
                bottomAlpha = (float) (cursor - bottomStart) / (bottomEnd - bottomStart);
                bottomAlpha = UiHelper.DEFAULT_CONTROL_ALPHA - Math.min(UiHelper.DEFAULT_CONTROL_ALPHA, bottomAlpha);
                bottomAlpha = Math.max(UiHelper.MINIMUM_CONTROL_ALPHA, bottomAlpha);
            }
        }

        toolbarExtension.setAlpha(topAlpha);
        bottomControls.setAlpha(bottomAlpha);
    }

    /**
     * Called from onResume, the timer thread and every screenshot reply. Updating
     * lastScreenUpdateRequest stops the timer's fallback request for another interval.
     */
    private void requestNewScreenshot() {
        // command: 19 5 width quality
        byte quality = (byte) screenQuality;
        byte width = (byte) (screenWidth / 100);
        byte[] data = CommandsV3.buildCommand(CommandsV3.cmd_get, CommandsV3.cmd_get_screenshot, width, quality);
        Command screenshotCommand = new Command(data);
        screenshotCommand.setPriority(Command.PRIORITY_HIGH);
        app.getNetwork().sendCommand(screenshotCommand);
        lastScreenUpdateRequest = System.currentTimeMillis();
    }

    /**
     * Sends only the get and screenshots bytes, with no width or quality, and also resets the
     * request timestamp.
     */
    private void requestNewScreenshotFull() {
        // command: 19 7
        byte[] data = CommandsV3.buildCommand(CommandsV3.cmd_get, CommandsV3.cmd_get_screenshots);
        Command screenshotCommand = new Command(data);
        screenshotCommand.setPriority(Command.PRIORITY_HIGH);
        app.getNetwork().sendCommand(screenshotCommand);
        lastScreenUpdateRequest = System.currentTimeMillis();
    }

    // mouse control and network methods

    private void startUpdateTimer() {
        // Each call starts a new thread and stores it in updateTimer. An older thread sees
        // updateTimer no longer equals itself and exits after its current tick, so only the newest
        // thread keeps looping.
        shouldUpdateCursor = true;
        isUpdatingCursor = true;
        updateTimer = new Thread() {
            public void run() {

                try {
                    // The do-while runs at least one tick, even if stopUpdateTimer was called
                    // before the thread began.
                    do {
                        updateTimerTick();

                        // wait a little bit between ticks
                        try {
                            sleep(10);
                        } catch (Exception ex) {
                            // ignore
                        }
                    } while (shouldUpdateCursor && updateTimer == this);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                isUpdatingCursor = false;

            }
        };
        updateTimer.start();
    }

    /**
     * Only clears the flag without joining; the thread exits after finishing its current tick and
     * sleep.
     */
    private void stopUpdateTimer() {
        shouldUpdateCursor = false;
    }

    /**
     * Runs on the timer thread. Cursor data goes out only while the pad is touched, points exist,
     * and more than cursorUpdateInterval ms have passed since the last send.
     */
    private void updateTimerTick() {
        try {

            long now = System.currentTimeMillis();

            // check if a command should be sent
            if ((now - lastCursorUpdate) > cursorUpdateInterval && ((touchPadDown && lastTouchPoints.size() > 0))) {

                // Copying isolates the shared list from the simulated point added below and from
                // the listener replacing the list during this tick.
                List<Point> toSendTouchPoints = new ArrayList<>();
                toSendTouchPoints.addAll(lastTouchPoints);

                byte[] identifier;
                byte[] value;

                // One-finger scroll sends two pointers, the real finger and a simulated point 10
                // px to its left, so the pointer data has the shape of a two-finger touch.
                if (isInOneFingerScrollMode) {
                    // add a simulated second point next to the first one

                    Point simulatedScrollPoint = new Point(toSendTouchPoints.get(0).x - 10, toSendTouchPoints.get(0).y);
                    toSendTouchPoints.add(simulatedScrollPoint);

                    identifier = CommandsV3.buildCommand(CommandsV3.cmd_mouse, CommandsV3.cmd_mouse_pointers);
                    // Four zero bytes come before the pointer data.
                    byte[] downAndMoveIndex = {0x00, 0x00, 0x00, 0x00};
                    // Each pointer takes 4 bytes: bytes 2 and 3 of the int form of its X in dip,
                    // then the same for Y. Two points give 8 bytes, or 12 with the prefix.
                    byte[] pointerData = new byte[toSendTouchPoints.size() * 4];
                    for (int i = 0; i < toSendTouchPoints.size(); i++) {
                        byte[] positionX = DataHelper.getBytesFromInt(UiHelper.pxToDip(toSendTouchPoints.get(i).x, getActivity()));
                        byte[] positionY = DataHelper.getBytesFromInt(UiHelper.pxToDip(toSendTouchPoints.get(i).y, getActivity()));
                        pointerData[i * 4] = positionX[2];
                        pointerData[i * 4 + 1] = positionX[3];
                        pointerData[i * 4 + 2] = positionY[2];
                        pointerData[i * 4 + 3] = positionY[3];
                    }

                    value = DataHelper.concatenateByteArrays(downAndMoveIndex, pointerData);

                } else {
                    // Outside scroll mode, the absolute cursor position kept by ScreenArea is sent
                    // instead of raw finger points.
                    identifier = CommandsV3.buildCommand(CommandsV3.cmd_mouse, CommandsV3.cmd_mouse_pointers_absolute);
                    value = screenArea.getCursorPosition();
                }

                Command cursorCommand = new Command(identifier, value);
                // Low priority, unlike the button, touch and screenshot commands, which are sent
                // as high priority.
                cursorCommand.setPriority(Command.PRIORITY_LOW);
                app.getNetwork().sendCommand(cursorCommand);

                // Advances only when a cursor command was actually sent, so the interval counts
                // from the last send.
                lastCursorUpdate = now;
            }

            // Fallback request that restarts the screenshot stream if no reply has triggered a new
            // request within the interval.
            if ((now - lastScreenUpdateRequest) > screenUpdateInterval) {
                requestNewScreenshot();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wraps a two-byte action value under the cmd_mouse identifier with high priority; used for
     * button and touch-pad down and up.
     */
    private void sendCommand(byte[] value) {
        byte[] identifier = CommandsV3.buildCommand(CommandsV3.cmd_mouse);
        Command mouseCommand = new Command(identifier, value);
        mouseCommand.setPriority(Command.PRIORITY_HIGH);
        app.getNetwork().sendCommand(mouseCommand);
    }

    /**
     * Leaving full screen places touchPad between the toolbar extension and the bottom toolbar,
     * while entering it lets touchPad fill its parent. The flag flips before toggleFullScreen and
     * fadeControlBars read it.
     */
    private void toggleFullscreen() {
        if (isInFullScreen) {
            // show status bar
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            relativeParams.addRule(RelativeLayout.BELOW, R.id.mainToolbarExtension);
            relativeParams.addRule(RelativeLayout.ABOVE, R.id.bottomToolBar);
            touchPad.setLayoutParams(relativeParams);
        } else {
            // hide status bar
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            touchPad.setLayoutParams(relativeParams);
        }
        isInFullScreen = !isInFullScreen;
        UiHelper.toggleFullScreen(isInFullScreen, getActivity());
        fadeControlBars();
    }

    /**
     * True only for a single point in the rightmost 10% of mouseRoot. With a width of 1080, the
     * area starts at 972, so a touch at X 1000 scrolls. The method reads lastTouchPoints, so the
     * caller must assign that list first.
     */
    private boolean isOneFingerScroll(List<Point> touchPoints) {
        if (touchPoints.size() == 1) {
            // one finger is down
            int scrollAreaStart = mouseRoot.getWidth() * 9 / 10; // last 10%
            if (lastTouchPoints.get(0).x > scrollAreaStart) {
                // finger is within the scroll area
                return true;
            }
        }
        return false;
    }

    /**
     * Needs getView to be non-null, which holds once onCreateView has returned. Focus in touch
     * mode lets key events reach KeyboardListener.
     */
    private void setupKeyEventListener() {
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new KeyboardListener(app));
    }

    // standard lifecycle methods

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so replies are handled only while the fragment is
        // started.
        app.getNetwork().addCommandReceiver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // set update intervals accordingly to current setting
        if (DataHelper.getSetting(SettingsHelper.PREF_LOW_UPDATE_FREQUENCY, false, app)) {
            cursorUpdateInterval = FragmentMouse.CURSOR_UPDATE_INTERVAL_SLOW;
        } else {
            cursorUpdateInterval = FragmentMouse.CURSOR_UPDATE_INTERVAL_DEFAULT;
        }
        if (DataHelper.getSetting(SettingsHelper.PREF_LOW_SCREEN_QUALITY, false, app)) {
            screenQuality = SCREEN_QUALITY_LOW;
        } else {
            screenQuality = SCREEN_QUALITY_HIGH;
        }

        // Starts a fresh thread on every resume; an old thread still finishing exits because
        // updateTimer no longer refers to it.
        startUpdateTimer();
        UiHelper.toggleFullScreen(true, getActivity());
        UiHelper.unlockScreenOrientation(getActivity());
        isInFullScreen = true;
        screenHeightDip = UiHelper.getScreenHeightDip(getActivity());
        screenWidthDip = UiHelper.getScreenWidthDip(getActivity());

        checkLicense(currentRemote);

        setupKeyEventListener();

        // The first request starts the screenshot stream that each reply keeps going.
        requestNewScreenshot();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopUpdateTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        app.getNetwork().removeCommandReceiver(this);
    }

    // command methods

    @Override
    public boolean onCommandReceived(Command command) {
        // Dispatches on byte 1 and returns true only when the command was consumed. Short or
        // malformed data throws, which is printed and reported as not handled.
        try {
            switch (command.getData()[1]) {
                case CommandsV3.cmd_get:
                    return handleGetCommand(command);
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public void onCommandSent(Command command, Boolean success) {
        // Sent notifications go to KeyboardListener, which also receives this fragment as a sender
        // for key clicks.
        KeyboardListener.commandSent(command, success, app);
    }

    /**
     * Byte 2 selects the reply type. For a screenshot, the bitmap is decoded from offset 4, and
     * postInvalidate is used because it may be called off the UI thread. The next request is sent
     * even when decoding fails, so the stream keeps running.
     */
    public boolean handleGetCommand(Command command) {
        switch (command.getData()[2]) {
            case CommandsV3.cmd_get_screenshot:

                byte quality = command.getData()[3];
                byte width = command.getData()[4];
                Bitmap screenshot = DataHelper.byteArrayToBitmap(command.getData(), 4);
                if (screenshot != null) {
                    screenArea.setScreenshotNew(screenshot);
                    screenArea.postInvalidate();
                    lastScreenUpdate = System.currentTimeMillis();
                }
                requestNewScreenshot(); // continue the transmission
                return true;
        }
        return false;
    }

}
