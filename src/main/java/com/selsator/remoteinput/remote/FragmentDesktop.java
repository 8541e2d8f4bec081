/*
 * Shows the remote computer's screen as a touch surface and sends mouse, key and screenshot
 * commands over the app's network layer. Touch listeners record finger positions into shared
 * fields, and a background thread started in onResume polls those fields every 10 ms to send
 * cursor updates and periodic screenshot requests. When a screenshot response arrives through
 * onCommandReceived, it is drawn into the ScreenArea and the next screenshot is requested
 * immediately, so requests chain. The fragment registers as a command receiver in onStart and
 * unregisters in onStop, and the polling thread stops in onPause.
 */
package com.selsator.remoteinput.remote;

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

import com.selsator.remoteinput.MobileApp;
import com.selsator.remoteinput.R;
import com.selsator.remoteinput.command.Command;
import com.selsator.remoteinput.command.CommandReceiver;
import com.selsator.remoteinput.command.CommandsV2;
import com.selsator.remoteinput.command.CommandsV3;
import com.selsator.remoteinput.helper.DataHelper;
import com.selsator.remoteinput.helper.SettingsHelper;
import com.selsator.remoteinput.helper.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class FragmentDesktop extends Fragment implements CommandReceiver {

    /**
     * JPEG-style quality levels sent with each screenshot request; onResume picks LOW or HIGH from
     * the low-quality setting, so NORMAL is not chosen here.
     */
    public static final int SCREEN_QUALITY_LOW = 45;
    public static final int SCREEN_QUALITY_NORMAL = 60;
    public static final int SCREEN_QUALITY_HIGH = 80;

    MobileApp app;

    Remote currentRemote;

    View desktopFragment;

    RelativeLayout bottomControls;
    RelativeLayout buttonBar;
    RelativeLayout buttonLeft;
    RelativeLayout buttonRight;
    RelativeLayout buttonKeyboard;
    RelativeLayout touchPad;
    RelativeLayout scrollBar;
    RelativeLayout toolbarExtension;
    ImageView buttonFullscreen;
    ImageView buttonClose;
    ImageView buttonWindows;
    ImageView buttonDesktop;
    ImageView buttonSwitchScreen;

    RelativeLayout mouseRoot;

    boolean buttonLeftDown = false;
    boolean buttonRightDown = false;
    boolean touchPadDown = false;
    boolean keyboardVisible = false;
    boolean isInFullScreen = true;
    /**
     * Read by the polling thread to decide whether to keep looping; volatile so a write from the
     * UI thread in onPause is seen by that thread.
     */
    volatile boolean shouldUpdateCursor = false;
    /**
     * Holds the newest polling thread; an older thread sees it no longer equals itself and leaves
     * its loop.
     */
    volatile Thread updateTimer;
    /**
     * Set true when polling starts and false once the thread's run method ends.
     */
    boolean isUpdatingCursor = false;
    boolean isInOneFingerScrollMode = false;

    ScreenArea screenArea;

    long lastCursorUpdate = 0;
    /**
     * Minimum milliseconds between two cursor commands; onResume switches it between the default
     * and slow values from FragmentMouse.
     */
    int cursorUpdateInterval = FragmentMouse.CURSOR_UPDATE_INTERVAL_DEFAULT;

    long lastScreenUpdate = 0;
    /**
     * Time of the last screenshot request; the polling thread sends a new request once more than
     * screenUpdateInterval (2000 ms) has passed since then.
     */
    long lastScreenUpdateRequest = 0;
    int screenUpdateInterval = 2000;
    int screenQuality = SCREEN_QUALITY_HIGH;
    /**
     * Requested image width, sent divided by 100, so 10000 goes out as the byte 100.
     */
    int screenWidth = 10000;

    /**
     * Replaced with a new list on every touch event instead of being modified, so the polling
     * thread can copy whichever list it reads.
     */
    volatile List<Point> lastTouchPoints = new ArrayList<>();

    int screenHeightDip;
    int screenWidthDip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        app = (MobileApp) getActivity().getApplication();
        desktopFragment = inflater.inflate(R.layout.fragment_remote_desktop, container, false);
        setupUI();

        // Looked up here and checked for an unlock in onResume through checkLicense.
        currentRemote = app.getRemotes().getRemoteById(Remote.REMOTE_DESKTOP);
        return desktopFragment;
    }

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

        // Returning true consumes ACTION_DOWN, which Android needs in order to keep delivering the
        // later ACTION_UP to this view; each edge sends a matching down or up command.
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

        // The bundled screenshot and cursor images are placeholders until the first real
        // screenshot arrives; in landscape the canvas is fitted to the width.
        screenArea = new ScreenArea(getActivity());
        screenArea.setScreenshotCurrent(BitmapFactory.decodeResource(getResources(), R.drawable.screenshot));
        screenArea.setCursor(BitmapFactory.decodeResource(getResources(), R.drawable.cursor_white));
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenArea.setFitCanvasWidth(true);
        }
        touchPad.addView(screenArea);

        touchPad.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                Point currentPoint;
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        touchPadDown = true;
                        // Only a first finger starts a new gesture in ScreenArea; ACTION_UP below
                        // clears touchPadDown only when one pointer remains.
                        if (event.getPointerCount() == 1) {
                            screenArea.onFirstPointerDown();
                        }
                        List<Point> downPoints = new ArrayList<>();
                        for (int i = 0; i < event.getPointerCount(); i++) {
                            downPoints.add(new Point((int) event.getX(i), (int) event.getY(i)));
                        }
                        lastTouchPoints = downPoints;
                        // A single finger that lands in the rightmost tenth of the view starts
                        // one-finger scroll mode, which lasts until ACTION_UP.
                        isInOneFingerScrollMode = isOneFingerScroll(lastTouchPoints);
                        sendCommand(new byte[]{CommandsV3.cmd_mouse_pad_action, CommandsV3.cmd_action_down});
                        break;
                    case MotionEvent.ACTION_UP:
                        if (event.getPointerCount() == 1) {
                            touchPadDown = false;
                            screenArea.onAllPointersUp();
                        }
                        isInOneFingerScrollMode = false;
                        sendCommand(new byte[]{CommandsV3.cmd_mouse_pad_action, CommandsV3.cmd_action_up});
                        break;
                    case MotionEvent.ACTION_MOVE:
                        List<Point> movedPoints = new ArrayList<>();
                        for (int i = 0; i < event.getPointerCount(); i++) {
                            currentPoint = new Point((int) event.getX(i), (int) event.getY(i));
                            movedPoints.add(currentPoint);
                        }
                        lastTouchPoints = movedPoints;
                        // In scroll mode the points are still stored for the polling thread, but
                        // the on-screen cursor stays put and the bars keep their alpha.
                        if (!isInOneFingerScrollMode) {
                            screenArea.setTouchPoints(lastTouchPoints);
                            fadeControlBars();
                        }
                        break;
                }
                // Redraws after every event so the cursor and touch feedback follow the finger.
                screenArea.invalidate();
                return true;
            }
        });

        mouseRoot = (RelativeLayout) desktopFragment.findViewById(R.id.mouseRoot);
        mouseRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // With a root view 1920 px tall and this layout 1000 px tall, the difference
                    // of 920 gives 920*100/1920 = 47 in integer math, which is above 33. The soft
                    // keyboard is then taken as shown and the keyboard button fades out. Any
                    // exception, including division by a zero height, is swallowed.
                    int heightDiff = mouseRoot.getRootView().getHeight() - mouseRoot.getHeight();

                    int heightMax = getActivity().getResources().getDisplayMetrics().heightPixels;

                    // check if keyboard is probably visible and toggle the keyboard button
                    if (heightDiff * 100 / heightMax > 33) {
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
                // Each toolbar button sends a single key click through KeyboardListener, with this
                // fragment passed as the callback receiver.
                KeyboardListener.sendKeyCodeClick(KeyboardListener.KEYCODE_CLOSE, app, FragmentDesktop.this);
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
                KeyboardListener.sendKeyCodeClick(KeyboardListener.KEYCODE_SHOW_DESKTOP, app, FragmentDesktop.this);
            }
        });

        buttonSwitchScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the remote side to move to its next screen; passing this fragment makes the
                // network layer call onCommandSent.
                Command command = new Command(CommandsV2.cmd_request_screen_next);
                command.setPriority(Command.PRIORITY_HIGH);
                app.getNetwork().sendCommand(command, FragmentDesktop.this);
            }
        });
    }

    //region private methods
    private void checkLicense(Remote remote) {
        // check if remote is unlocked
        if (!remote.isUnlocked(app)) {
            // Asks for an unlock only when the remote reports that it is locked.
            remote.requestUnlock(app);
        }
    }

    /**
     * Sets the alpha of the top and bottom bars from the cursor's vertical position, so a bar
     * fades when the cursor nears it. Outside fullscreen both bars stay at alpha 1.
     */
    private void fadeControlBars() {
        float topAlpha = 1;
        float bottomAlpha = 1;
        if (isInFullScreen) {
            topAlpha = UiHelper.DEFAULT_CONTROL_ALPHA;
            bottomAlpha = UiHelper.DEFAULT_CONTROL_ALPHA;
            int cursor = screenArea.getCursorPositionY();
            // The top fade zone spans three toolbar heights and the bottom zone spans three
            // bottom-bar heights from the bottom edge; the "End" values are each bar's own edge.
            int topStart = toolbarExtension.getMeasuredHeight() * 3;
            int topEnd = toolbarExtension.getMeasuredHeight();
            int bottomStart = mouseRoot.getMeasuredHeight() - bottomControls.getMeasuredHeight() * 3;
            int bottomEnd = mouseRoot.getMeasuredHeight() - bottomControls.getMeasuredHeight();

            if (cursor < topStart) {
                // With a toolbar height of 50, topStart is 150 and topEnd is 50, so a cursor at
                // 100 gives (100-50)/150 = 0.33. The result is then clamped between
                // MINIMUM_CONTROL_ALPHA and DEFAULT_CONTROL_ALPHA.
                topAlpha = (float) (cursor - topEnd) / (float) topStart;
                topAlpha = Math.min(UiHelper.DEFAULT_CONTROL_ALPHA, topAlpha);
                topAlpha = Math.max(UiHelper.MINIMUM_CONTROL_ALPHA, topAlpha);
            }

            if (cursor > bottomStart) {
                // With a root of 1000 and a bottom bar of 100, the zone is 700..900, so a cursor
                // at 800 gives a ratio of 0.5. The alpha becomes DEFAULT_CONTROL_ALPHA minus that
                // ratio, capped at DEFAULT and floored at MINIMUM.
                bottomAlpha = (float) (cursor - bottomStart) / (float) (bottomEnd - bottomStart);
                bottomAlpha = UiHelper.DEFAULT_CONTROL_ALPHA - Math.min(UiHelper.DEFAULT_CONTROL_ALPHA, bottomAlpha);
                bottomAlpha = Math.max(UiHelper.MINIMUM_CONTROL_ALPHA, bottomAlpha);
            }
        }

        toolbarExtension.setAlpha(topAlpha);
        bottomControls.setAlpha(bottomAlpha);
    }

    private void requestNewScreenshot() {
        // Both values are cast to signed bytes, so they pass unchanged only while within 0..127,
        // for example quality 80 and width 10000/100 = 100.
        byte quality = (byte) screenQuality;
        byte width = (byte) (screenWidth / 100);
        byte[] commandData = CommandsV3.buildCommand(CommandsV3.cmd_get, CommandsV3.cmd_get_screenshot, width, quality);
        Command screenshotCommand = new Command(commandData);
        screenshotCommand.setPriority(Command.PRIORITY_HIGH);
        app.getNetwork().sendCommand(screenshotCommand);
        // Recording the request time keeps the polling thread from sending another request for
        // screenUpdateInterval ms.
        lastScreenUpdateRequest = System.currentTimeMillis();
    }

    private void requestNewScreenshotFull() {
        byte[] commandData = CommandsV3.buildCommand(CommandsV3.cmd_get, CommandsV3.cmd_get_screenshots);
        Command screenshotCommand = new Command(commandData);
        screenshotCommand.setPriority(Command.PRIORITY_HIGH);
        app.getNetwork().sendCommand(screenshotCommand);
        lastScreenUpdateRequest = System.currentTimeMillis();
    }

    private void startUpdateTimer() {
        shouldUpdateCursor = true;
        isUpdatingCursor = true;

        // The loop runs at least one tick, sleeps 10 ms between ticks and ends when polling is
        // stopped or a newer thread has replaced this one. Exceptions from a tick are printed and
        // end the loop.
        updateTimer = new Thread() {
            public void run() {
                try {
                    do {
                        updateTimerTick();
                        try {
                            sleep(10);
                        } catch (Exception ex) {
                        }
                    } while (shouldUpdateCursor && updateTimer == this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Cleared when the thread exits for any reason.
                isUpdatingCursor = false;
            }
        };
        updateTimer.start();
    }

    private void stopUpdateTimer() {
        // Only lowers the flag; the running thread notices it after its current sleep.
        shouldUpdateCursor = false;
    }

    private void updateTimerTick() {
        try {
            long now = System.currentTimeMillis();

            // Cursor commands are rate-limited by cursorUpdateInterval and sent only while a
            // finger is on the pad.
            if ((now - lastCursorUpdate) > cursorUpdateInterval) {
                if (touchPadDown && lastTouchPoints.size() > 0) {
                    byte[] commandId;
                    byte[] commandData;
                    List<Point> toSendTouchPoints = new ArrayList<>();
                    // Copies the shared list so the points stay consistent while this thread
                    // builds the command.
                    toSendTouchPoints.addAll(lastTouchPoints);
                    if (isInOneFingerScrollMode) {
                        // two finger scrolling
                        Point simulatedScrollPoint = new Point(
                                toSendTouchPoints.get(0).x - 10,
                                toSendTouchPoints.get(0).y
                        );
                        // A second point 10 px left of the first finger is added so the single
                        // finger is sent as a two-point gesture.
                        toSendTouchPoints.add(simulatedScrollPoint);

                        commandId = CommandsV3.buildCommand(CommandsV3.cmd_mouse, CommandsV3.cmd_mouse_pointers);
                        // 0x00 -> down and move
                        byte[] touchIndex = new byte[]{0x00, 0x00, 0x00, 0x00};
                        // Each point takes 4 bytes: the last two bytes of the x value in dip, then
                        // the last two bytes of the y value, as returned by
                        // DataHelper.getBytesFromInt.
                        byte[] touchValues = new byte[toSendTouchPoints.size() * 4];
                        for (int i = 0; i < toSendTouchPoints.size(); i++) {
                            byte[] x = DataHelper.getBytesFromInt(UiHelper.pxToDip(toSendTouchPoints.get(i).x, getActivity()));
                            byte[] y = DataHelper.getBytesFromInt(UiHelper.pxToDip(toSendTouchPoints.get(i).y, getActivity()));
                            int offset = 4 * i;
                            touchValues[offset] = x[2];
                            touchValues[offset + 1] = x[3];
                            touchValues[offset + 2] = y[2];
                            touchValues[offset + 3] = y[3];
                        }
                        // The payload is the four zero index bytes followed by the packed
                        // coordinates, so two points make 4 + 8 = 12 bytes.
                        commandData = DataHelper.concatenateByteArrays(touchIndex, touchValues);
                    } else {
                        // Outside scroll mode the cursor position comes from ScreenArea and is
                        // sent as an absolute pointer command.
                        commandId = CommandsV3.buildCommand(CommandsV3.cmd_mouse, CommandsV3.cmd_mouse_pointers_absolute);
                        commandData = screenArea.getCursorPosition();
                    }
                    Command cursorCommand = new Command(commandId, commandData);
                    // Cursor updates are sent at low priority, while the button and pad edge
                    // commands in sendCommand use high priority.
                    cursorCommand.setPriority(Command.PRIORITY_LOW);
                    app.getNetwork().sendCommand(cursorCommand);

                    lastCursorUpdate = now;
                }
            }

            // Fallback request: it fires when no screenshot response has restarted the chain
            // within screenUpdateInterval.
            if (now - lastScreenUpdateRequest > screenUpdateInterval) {
                requestNewScreenshot();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sendCommand(byte[] commandData) {
        // Wraps a raw mouse payload such as {action, down} under the plain mouse command id.
        byte[] commandId = CommandsV3.buildCommand(CommandsV3.cmd_mouse);
        Command mouseCommand = new Command(commandId, commandData);
        mouseCommand.setPriority(Command.PRIORITY_HIGH);
        app.getNetwork().sendCommand(mouseCommand);
    }

    private void toggleFullscreen() {
        if (isInFullScreen) {
            // Leaving fullscreen places the pad between the toolbar extension and the bottom
            // toolbar; entering fullscreen lets it fill the whole parent.
            RelativeLayout.LayoutParams touchPadParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            touchPadParams.addRule(RelativeLayout.BELOW, R.id.mainToolbarExtension);
            touchPadParams.addRule(RelativeLayout.ABOVE, R.id.bottomToolBar);
            touchPad.setLayoutParams(touchPadParams);
        } else {
            RelativeLayout.LayoutParams touchPadParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            touchPad.setLayoutParams(touchPadParams);
        }

        isInFullScreen = !isInFullScreen;
        // The flag flips before the activity's fullscreen state is applied, and the bar alphas are
        // then recomputed for the new mode.
        UiHelper.toggleFullScreen(isInFullScreen, getActivity());

        fadeControlBars();
    }

    private boolean isOneFingerScroll(List<Point> touchPoints) {
        if (touchPoints.size() == 1) {
            // With a view 1080 px wide, the scroll area starts at 1080*9/10 = 972, so a touch at x
            // = 1000 counts. The check reads lastTouchPoints, which the caller has just set to the
            // same list.
            int scrollAreaStart = mouseRoot.getWidth() * 9 / 10;
            if (lastTouchPoints.get(0).x > scrollAreaStart) {
                return true;
            }
        }
        return false;
    }

    //endregion

    private void setupKeyEventListener() {
        // make sure the key listener is assigned to the view
        getView().setFocusableInTouchMode(true);
        // The view must be focusable and focused for its key listener to receive hardware and soft
        // keyboard events.
        getView().requestFocus();
        getView().setOnKeyListener(new KeyboardListener(app));
    }

    //region lifecycle
    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so screenshot responses are ignored while
        // the fragment is stopped.
        app.getNetwork().addCommandReceiver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Settings are read again on each resume, so changes made elsewhere take effect when the
        // user returns.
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

        // A new thread is started on each resume; any previous one exits because updateTimer no
        // longer points to it.
        startUpdateTimer();

        // set fullscreen
        UiHelper.toggleFullScreen(true, getActivity());
        UiHelper.unlockScreenOrientation(getActivity());
        isInFullScreen = true;

        screenHeightDip = UiHelper.getScreenHeightDip(getActivity());
        screenWidthDip = UiHelper.getScreenWidthDip(getActivity());

        checkLicense(currentRemote);
        setupKeyEventListener();
        // Starts the screenshot chain right away instead of waiting for the polling thread's first
        // 2000 ms check.
        requestNewScreenshot();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The command receiver stays registered until onStop, so a response that arrives while
        // paused can still request the next screenshot.
        stopUpdateTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        app.getNetwork().removeCommandReceiver(this);
    }

//endregion

    //region command receiving
    @Override
    public boolean onCommandReceived(final Command command) {
        try {
            // Byte 1 holds the command group and byte 2 its subtype; a payload that is too short
            // throws, the exception is printed and the method returns false.
            switch (command.getData()[1]) {
                case CommandsV3.cmd_get:
                    return handleGetCommand(command);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public void onCommandSent(Command command, Boolean success) {
        // Delivery results are passed on to KeyboardListener for all commands sent with this
        // fragment as the callback.
        KeyboardListener.commandSent(command, success, app);
    }


    public boolean handleGetCommand(final Command command) {
        boolean handeled = false;
        switch (command.getData()[2]) {
            case CommandsV3.cmd_get_screenshot:
                byte monitorIndex = command.getData()[3];
                byte qualityLevel = command.getData()[4];
                // The whole payload is passed with offset 4 to DataHelper.byteArrayToBitmap.
                Bitmap screenshot = DataHelper.byteArrayToBitmap(command.getData(), 4);
                if (screenshot != null) {
                    screenArea.setScreenshotNew(screenshot);
                    screenArea.postInvalidate();
                    lastScreenUpdate = System.currentTimeMillis();
                }
                // Requested even when decoding fails, so a bad frame does not break the chain.
                requestNewScreenshot();
                handeled = true;
                break;
        }

        return handeled;
    }
    //endregion
}
