/*
 * Turns the device into a presentation remote: it shows the remote computer's screen in a
 * ScreenArea, relays touches on that area as presenter pointer commands, and maps six buttons to
 * key, mute, full-screen and screen-switch actions. onResume reads the user's settings and starts
 * a background thread that ticks roughly every 50 ms, sending cursor positions while a finger is
 * down, re-requesting screenshots and refreshing a blurred, colour-matched background; onPause
 * ends that loop. Screenshot replies arrive through onCommandReceived, go to the ScreenArea and at
 * once trigger the next request, so screenshots keep streaming while replies keep coming. The
 * touch listener and the timer thread share touchPadDown and lastTouchPoints.
 */
package com.selsator.remotecontrolcollection.remote;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.graphics.Palette;
import android.util.Log;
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
import com.selsator.remotecontrolcollection.helper.HintHelper;
import com.selsator.remotecontrolcollection.helper.ImageHelper;
import com.selsator.remotecontrolcollection.helper.SettingsHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class FragmentPresenter extends Fragment implements CommandReceiver {

    MobileApp app;
    View presenterFragment;
    Remote currentRemote;

    RelativeLayout presenterRoot;

    RelativeLayout screenContainer;
    ImageView screenBackground;
    ImageView screenBackgroundOld;
    RelativeLayout screenBackgroundOverlay;
    ScreenArea screenArea;

    RelativeLayout buttonPrevious;
    RelativeLayout buttonNext;
    RelativeLayout buttonPause;
    RelativeLayout buttonFullScreen;
    RelativeLayout buttonMute;
    RelativeLayout buttonSwitchScreen;

    /**
     * Vibrant swatch from the previous background update, used as the start colour of the button
     * fades; null until the first palette with a vibrant swatch is generated.
     */
    Palette.Swatch lastSwatch;

    /**
     * Height in pixels kept free below the screen container in portrait; setupUI sets it from 150
     * dip.
     */
    int minimumControlHeight;

    boolean touchPadDown = false;
    /**
     * Read by the timer thread on every loop pass, hence volatile; clearing it lets the thread
     * exit after its current tick.
     */
    volatile boolean shouldUpdateCursor = false;
    /**
     * Identifies the current timer thread, so an older thread leaves its loop once a newer one
     * replaces it.
     */
    volatile Thread updateTimer;
    boolean isUpdatingCursor = false;
    boolean isInFullScreen = true;

    /**
     * Timestamps in milliseconds from System.currentTimeMillis, compared in updateTimerTick
     * against the matching intervals.
     */
    long lastCursorUpdate = 0;
    int cursorUpdateInterval = FragmentMouse.CURSOR_UPDATE_INTERVAL_DEFAULT; // ms

    long lastScreenUpdate = 0;
    long lastScreenUpdateRequest = 0;

    long lastBackgroundUpdate = 0;
    int backgroundUpdateInterval = 3000; // ms
    int screenUpdateInterval = 2000;
    int screenQuality = FragmentDesktop.SCREEN_QUALITY_NORMAL;
    /**
     * Requested screenshot width; setupUI sets it to twice the screen width in dip, and it is sent
     * divided by 100.
     */
    int screenWidth = 500;
    int screenWidthDip;
    int screenHeightDip;

    /**
     * Replaced with a whole new list on every move event and never changed afterwards, so the
     * timer thread always sees a complete set of points.
     */
    volatile List<Point> lastTouchPoints = new ArrayList<>();

    /**
     * Inflates the layout and wires up every view before the remote is chosen, because setupUI
     * only needs the app and the inflated view.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        app = (MobileApp)getActivity().getApplication();
        presenterFragment = inflater.inflate(R.layout.fragment_remote_presenter, container, false);

        setupUI();

        // Takes the remote at index 3 of the app's remote list; onResume checks its licence state.
        this.currentRemote = app.getRemotes().getRemotesList().get(3);

        return presenterFragment;
    }

    private void setupUI() {
        minimumControlHeight = UiHelper.dipToPx(150, getActivity());
        // Example: a 411 dip wide screen gives 822, which requestNewScreenshot sends as 8.
        screenWidth = UiHelper.getScreenWidthDip(getActivity()) * 2;

        screenContainer = (RelativeLayout)presenterFragment.findViewById(R.id.presenterScreenContainer);
        screenBackground = (ImageView)presenterFragment.findViewById(R.id.presenterScreenBackground);
        screenBackgroundOld = (ImageView)presenterFragment.findViewById(R.id.presenterScreenBackgroundOld);
        screenBackgroundOverlay = (RelativeLayout)presenterFragment.findViewById(R.id.presenterScreenBackgroundOverlay);

        buttonPrevious = (RelativeLayout)presenterFragment.findViewById(R.id.presenterPrevious);
        buttonNext = (RelativeLayout)presenterFragment.findViewById(R.id.presenterNext);
        buttonPause = (RelativeLayout)presenterFragment.findViewById(R.id.presenterPause);
        buttonFullScreen = (RelativeLayout)presenterFragment.findViewById(R.id.presenterFullScreen);
        buttonMute = (RelativeLayout)presenterFragment.findViewById(R.id.presenterMute);
        buttonSwitchScreen = (RelativeLayout)presenterFragment.findViewById(R.id.presenterSwitchScreen);

        // The ScreenArea is created in code and given a bundled placeholder screenshot, so
        // getScreenshotCurrent is non-null from the start and the layout and background code take
        // their screenshot-based branches before the first reply arrives.
        screenArea = new ScreenArea(getActivity());
        screenArea.setScreenshotCurrent(BitmapFactory.decodeResource(getResources(), R.drawable.screenshot));
        screenArea.setFitCanvasWidth(true);
        screenContainer.addView(screenArea);

        // getAction is compared without masking, so secondary-pointer down and up events match no
        // case and only cause a redraw.
        screenContainer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent e) {
                int action = e.getAction();
                switch (action) {
                    // The first finger marks the pad as pressed, which lets updateTimerTick start
                    // sending cursor positions, and a presenter "down" action is sent at once.
                    case MotionEvent.ACTION_DOWN:
                        touchPadDown = true;
                        if (e.getPointerCount() == 1) {
                            screenArea.onFirstPointerDown();
                        }
                        sendCommand(new byte[] {CommandsV3.cmd_mouse_pad_action, CommandsV3.cmd_action_down});
                        break;
                    case MotionEvent.ACTION_UP:
                        // ACTION_UP is the last finger leaving, so the pad is released and the
                        // timer stops sending positions.
                        if (e.getPointerCount() == 1) {
                            touchPadDown = false;
                            screenArea.onAllPointersUp();
                        }
                        sendCommand(new byte[] {CommandsV3.cmd_mouse_pad_action, CommandsV3.cmd_action_up});
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Collects every pointer's position in view pixels; the ScreenArea turns
                        // these into the cursor position that the timer later reads.
                        List<Point> movedPoints = new ArrayList<Point>();
                        for (int pointerIndex = 0; pointerIndex < e.getPointerCount(); pointerIndex++) {
                            Point currentPoint = new Point();
                            currentPoint.x = (int) e.getX(pointerIndex);
                            currentPoint.y = (int) e.getY(pointerIndex);
                            movedPoints.add(currentPoint);
                        }
                        lastTouchPoints = movedPoints;
                        screenArea.setTouchPoints(lastTouchPoints);
                        break;
                }
                // Redraws after every event, matched or not, so touch feedback follows the finger.
                screenArea.invalidate();
                return true;
            }
        });

        presenterRoot = (RelativeLayout)presenterFragment.findViewById(R.id.presenterRoot);
        ViewTreeObserver vto = presenterRoot.getViewTreeObserver();
        // Runs after every layout pass and resizes the container only when its width-to-height
        // ratio differs from the screenshot's. Both ratios are rounded to hundredths: a 1080x608
        // container gives 178, the same as a 16:9 screenshot, so small differences cause no
        // resize. Any exception is ignored so that a layout pass never fails here.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    float containerRatio = Math.round(((float)screenContainer.getMeasuredWidth() / (float)screenContainer.getMeasuredHeight()) * 100f);
                    float screenRatio = Math.round(screenArea.getScreenRatio() * 100f);
                    if (containerRatio != screenRatio) {
                        Log.d("", "Container ratio differs from screen ratio: " + containerRatio + "" + screenRatio);
                        adabtLayoutToScreenSize();
                    }
                } catch (Exception e) {

                }
            }
        });

        // One listener serves all six buttons, dispatching on the view id; mute and screen switch
        // pass this fragment so that onCommandSent is called for them.
        View.OnClickListener onPresenterControlClicked = new View.OnClickListener() {
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.presenterPrevious:
                        // Previous and next are sent as DPAD up and down key clicks.
                        KeyboardListener.sendKeyCodeClick(KeyEvent.KEYCODE_DPAD_UP, app, FragmentPresenter.this);
                        break;
                    case R.id.presenterPause:
                        KeyboardListener.sendKeyString("", app, FragmentPresenter.this);
                        break;
                    case R.id.presenterNext:
                        KeyboardListener.sendKeyCodeClick(KeyEvent.KEYCODE_DPAD_DOWN, app, FragmentPresenter.this);
                        break;
                    case R.id.presenterFullScreen:
                        // isInFullScreen tracks the state last applied; it starts true because
                        // onResume turns full screen on.
                        if (isInFullScreen) {
                            UiHelper.toggleFullScreen(false, getActivity());
                            isInFullScreen = false;
                        } else {
                            UiHelper.toggleFullScreen(true, getActivity());
                            isInFullScreen = true;
                        }
                        break;
                    case R.id.presenterMute:
                        Command muteCommand = new Command(CommandsV2.cmd_media_mute);
                        // High priority so the command is not held back behind queued low-priority
                        // cursor moves.
                        muteCommand.setPriority(Command.PRIORITY_HIGH);
                        app.getNetwork().sendCommand(muteCommand, FragmentPresenter.this);
                        break;
                    case R.id.presenterSwitchScreen:
                        Command switchScreenCommand = new Command(CommandsV2.cmd_request_screen_next);
                        switchScreenCommand.setPriority(Command.PRIORITY_HIGH);
                        app.getNetwork().sendCommand(switchScreenCommand, FragmentPresenter.this);
                        break;
                }
            }
        };

        buttonPrevious.setOnClickListener(onPresenterControlClicked);
        buttonNext.setOnClickListener(onPresenterControlClicked);
        buttonPause.setOnClickListener(onPresenterControlClicked);
        buttonFullScreen.setOnClickListener(onPresenterControlClicked);
        buttonMute.setOnClickListener(onPresenterControlClicked);
        buttonSwitchScreen.setOnClickListener(onPresenterControlClicked);

    }

    /**
     * Requests an unlock only when the remote is not already unlocked for this app.
     */
    private void checkLicense(Remote remote) {
        if (!remote.isUnlocked(app)) {
            remote.requestUnlock(app);
        }
    }

    /**
     * Sets the container height from its measured width and the screenshot ratio, so it needs a
     * completed measure pass. Example: a width of 1080 with the 16:9 fallback gives 1080 * 9 / 16
     * = 607. In portrait, the height is capped at the root's height minus minimumControlHeight, so
     * the buttons below stay visible.
     */
    private void adabtLayoutToScreenSize() {
        int optimalContainerHeight;
        if (screenArea.getScreenshotCurrent() != null) {
            // screenshot is known
            optimalContainerHeight = (int)((float)screenContainer.getMeasuredWidth() / screenArea.getScreenRatio());
        } else {
            // use 16:9 as default
            optimalContainerHeight = ((screenContainer.getMeasuredWidth() * 9) / 16);
        }

        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // when in portrait orientation, leave room for the controls below the container
            optimalContainerHeight = Math.min(optimalContainerHeight, presenterRoot.getMeasuredHeight() - minimumControlHeight);
        }

        Log.d("", "Resizing container to " + optimalContainerHeight);
        // The width keeps filling the parent, and requestLayout makes the new height take effect,
        // which runs the global layout check again.
        screenContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, optimalContainerHeight));
        screenContainer.requestLayout();
    }

    private void requestNewScreenshot() {
        byte screenQualityByte = (byte)screenQuality;
        // Integer division keeps whole hundreds only: 822 becomes 8 and 99 becomes 0. The cast to
        // byte keeps only the low eight bits.
        byte width = (byte) (screenWidth / 100);
        byte[] getScreenshotCommand = CommandsV3.buildCommand(CommandsV3.cmd_get,
                CommandsV3.cmd_get_screenshot,
                width,
                screenQualityByte);

        Command getScreenshotCommandObject = new Command(getScreenshotCommand);
        getScreenshotCommandObject.setPriority(Command.PRIORITY_HIGH);
        // Sent without a receiver; the reply is picked up through onCommandReceived because this
        // fragment is registered while started.
        app.getNetwork().sendCommand(getScreenshotCommandObject);

        // Recorded so that the timer waits screenUpdateInterval before asking again.
        lastScreenUpdateRequest = System.currentTimeMillis();
    }

    /**
     * A new thread is started on each resume. The loop condition also checks updateTimer == this,
     * so if another thread has been started since, this one stops after its current tick even
     * while the flag is still set.
     */
    private void startUpdateTimer() {
        shouldUpdateCursor = true;
        isUpdatingCursor = true;
        updateTimer = new Thread() {
            public void run() {
                try {
                    do {
                        updateTimerTick();
                        try {
                            sleep(50);
                        } catch (Exception ex) {
                        }
                    } while (shouldUpdateCursor && updateTimer == this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Cleared once the loop ends, whether it stopped through the flag, through
                // replacement or through an exception.
                isUpdatingCursor = false;
            }
        };
        updateTimer.start();
    }

    /**
     * Only clears the flag; the thread ends after finishing its current tick and sleep, up to
     * about 50 ms later.
     */
    private void stopUpdateTimer() {
        shouldUpdateCursor = false;
    }

    /**
     * Runs on the timer thread. Each of the three tasks fires only when its own interval has
     * passed since its last run, and exceptions are caught so that one failing tick does not end
     * the loop.
     */
    private void updateTimerTick() {
        try {
            long now = System.currentTimeMillis();

            // Cursor positions go out only while a finger is down and at least one move has been
            // seen, at most once per cursorUpdateInterval.
            if (now - lastCursorUpdate > cursorUpdateInterval && touchPadDown && lastTouchPoints.size() > 0) {
                // send mouse move command
                byte[] mouseMoveCommand = CommandsV3.buildCommand(CommandsV3.cmd_mouse, CommandsV3.cmd_mouse_pointers_absolute_presenter);
                byte[] mouseMoveCommandData = screenArea.getCursorPosition();
                Command mouseMoveCommandObject = new Command(mouseMoveCommand, mouseMoveCommandData);
                // Low priority, since a newer position soon replaces a lost or delayed one.
                mouseMoveCommandObject.setPriority(Command.PRIORITY_LOW);
                app.getNetwork().sendCommand(mouseMoveCommandObject);

                lastCursorUpdate = now;
            }

            // Acts as a fallback: handleGetCommand normally requests the next screenshot itself,
            // so this only fires when no request has gone out for more than 2000 ms, for example
            // when a reply never arrives.
            if (now - lastScreenUpdateRequest > screenUpdateInterval) {
                // request a new screenshot
                requestNewScreenshot();
            }

            if (now - lastBackgroundUpdate > backgroundUpdateInterval) {
                // update background image
                updateBackground();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Blurs a scaled copy of the current screenshot, fades it into screenBackground on the UI
     * thread, and tints the overlay and buttons from its vibrant colour.
     */
    private void updateBackground() {
        try {
            if (screenArea.getScreenshotCurrent() != null) {
                Bitmap screenshotBlurred = ImageHelper.blurBitmap(ImageHelper.scaleBitmap(screenArea.getScreenshotCurrent(), 500), 20);
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        ImageHelper.animateImageViewInSlow(getActivity(), screenBackground, screenshotBlurred);
                        // The Handler is created inside the UI-thread runnable, so the delayed
                        // copy also runs on the UI thread. It copies the bitmap into
                        // screenBackgroundOld 200 ms before the next update is due, so the next
                        // fade starts over the current image.
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            public void run() {
                                screenBackgroundOld.setImageBitmap(screenshotBlurred);
                                screenBackgroundOld.postInvalidate();
                            }
                        }, backgroundUpdateInterval - 200);
                    }
                });

                Palette.generateAsync(screenArea.getScreenshotCurrent(), new Palette.PaletteAsyncListener() {
                    public void onGenerated(Palette palette) {
                        Palette.Swatch swatch = palette.getVibrantSwatch();
                        if (swatch != null) {
                            // On the first palette, the start colour equals the target, so the
                            // buttons simply take the new colour.
                            if (lastSwatch == null) {
                                // use current value
                                lastSwatch = swatch;
                            }

                            // screen background overlay
                            int overlayColor = UiHelper.lightenColor(swatch.getRgb(), 0.5f);
                            UiHelper.fadeToBackgroundColor(screenBackgroundOverlay, overlayColor, UiHelper.ANIMATION_DURATION_VERY_SLOW);

                            // buttons
                            UiHelper.fadeToBackgroundShapeColor(buttonPrevious, lastSwatch.getRgb(), swatch.getRgb(), UiHelper.ANIMATION_DURATION_VERY_SLOW);
                            UiHelper.fadeToBackgroundShapeColor(buttonNext, lastSwatch.getRgb(), swatch.getRgb(), UiHelper.ANIMATION_DURATION_VERY_SLOW);
                            UiHelper.fadeToBackgroundShapeColor(buttonPause, lastSwatch.getRgb(), swatch.getRgb(), UiHelper.ANIMATION_DURATION_VERY_SLOW);
                            UiHelper.fadeToBackgroundShapeColor(buttonFullScreen, lastSwatch.getRgb(), swatch.getRgb(), UiHelper.ANIMATION_DURATION_VERY_SLOW);
                            UiHelper.fadeToBackgroundShapeColor(buttonMute, lastSwatch.getRgb(), swatch.getRgb(), UiHelper.ANIMATION_DURATION_VERY_SLOW);
                            UiHelper.fadeToBackgroundShapeColor(buttonSwitchScreen, lastSwatch.getRgb(), swatch.getRgb(), UiHelper.ANIMATION_DURATION_VERY_SLOW);

                            lastSwatch = swatch;
                        }
                    }
                });
            }

            // Set even when there is no screenshot, so the next attempt waits a full interval. If
            // the fragment is detached, getActivity returns null and the resulting exception is
            // caught and logged.
            lastBackgroundUpdate = System.currentTimeMillis();
        } catch (Exception ex) {
            Log.e("", "Unable to update screen background");
        }
    }

    /**
     * Wraps a touch action in a presenter command header. It is high priority so that down and up
     * actions are not delayed behind low-priority cursor moves.
     */
    private void sendCommand(byte[] data) {
        byte[] commandHeader = CommandsV3.buildCommand(CommandsV3.cmd_presenter);
        Command touchCommand = new Command(commandHeader, data);
        touchCommand.setPriority(Command.PRIORITY_HIGH);
        app.getNetwork().sendCommand(touchCommand);
    }

    /**
     * Needs getView, so it runs from onResume once the view exists. The view is made focusable and
     * focused so that hardware key events reach its listener.
     */
    private void setupKeyEventListener() {
        // setup key event listener for volume keys
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();

        byte[] baseCommandData = CommandsV3.buildCommand(CommandsV3.cmd_keyboard, CommandsV3.cmd_keyboard_keycode, CommandsV3.cmd_action_click);
        // Volume down is sent as a DPAD-down click and volume up as a DPAD-up click, matching the
        // next and previous buttons.
        byte[] downCommand = DataHelper.concatenateByteArrays(baseCommandData, DataHelper.getBytesFromInt(KeyEvent.KEYCODE_DPAD_DOWN));
        byte[] upCommand = DataHelper.concatenateByteArrays(baseCommandData, DataHelper.getBytesFromInt(KeyEvent.KEYCODE_DPAD_UP));
        KeyboardListener keyEventListener = new KeyboardListener(app);
        keyEventListener.setVolumeDownCommandData(downCommand);
        keyEventListener.setVolumeUpCommandData(upCommand);

        getView().setOnKeyListener(keyEventListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so screenshot replies are handled only while the
        // fragment is started.
        app.getNetwork().addCommandReceiver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Settings are read on every resume, so changes made elsewhere take effect when the
        // fragment returns.
        if (DataHelper.getSetting(SettingsHelper.PREF_LOW_UPDATE_FREQUENCY, false, app)) {
            cursorUpdateInterval = FragmentMouse.CURSOR_UPDATE_INTERVAL_SLOW;
        } else {
            cursorUpdateInterval = FragmentMouse.CURSOR_UPDATE_INTERVAL_DEFAULT;
        }
        if (DataHelper.getSetting(SettingsHelper.PREF_LOW_SCREEN_QUALITY, false, app)) {
            screenQuality = FragmentDesktop.SCREEN_QUALITY_LOW;
        } else {
            screenQuality = FragmentDesktop.SCREEN_QUALITY_NORMAL;
        }

        // The timer starts before the first explicit screenshot request, so its fallback request
        // is only sent if 2000 ms pass without a newer one.
        startUpdateTimer();

        UiHelper.toggleFullScreen(true, getActivity());
        UiHelper.lockScreenOrientation(getActivity());
        isInFullScreen = true;

        screenHeightDip = UiHelper.getScreenHeightDip(getActivity());
        screenWidthDip = UiHelper.getScreenWidthDip(getActivity());

        checkLicense(currentRemote);

        setupKeyEventListener();
        requestNewScreenshot();
        // Uses the sizes measured so far; the global layout listener corrects the height again
        // after later layout passes.
        adabtLayoutToScreenSize();

        // The volume-key hint is shown only once the remote is unlocked, which checkLicense may
        // have requested just before.
        if (currentRemote.isUnlocked(app)) {
            app.getHints().showHint(HintHelper.HINT_PRESENTER_VOLUME, 5);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver stays registered until onStop, so a screenshot reply arriving in between is
        // still shown and still triggers another request.
        stopUpdateTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        app.getNetwork().removeCommandReceiver(this);
    }

    @Override
    public boolean onCommandReceived(Command command) {
        try {
            // Byte 1 of the command data selects the command group; only "get" replies are handled
            // here. An exception, for example from data that is too short, is printed and the
            // command is reported as not handled.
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

    public void onCommandSent(Command command, Boolean success) {
        // Called for the commands this fragment passed itself with, such as key clicks, mute and
        // screen switch; the result goes to KeyboardListener.commandSent.
        KeyboardListener.commandSent(command, success, app);
    }

    public boolean handleGetCommand(Command command) {
        // Byte 2 selects the kind of "get" reply; only screenshots are handled and every other
        // kind returns false.
        switch (command.getData()[2]) {

            case CommandsV3.cmd_get_screenshot:
                // screenshot data starts at offset 4
                Bitmap screenshot = DataHelper.byteArrayToBitmap(command.getData(), 4);
                if (screenshot != null) {
                    // postInvalidate is used because it can be called from any thread.
                    screenArea.setScreenshotNew(screenshot);
                    screenArea.postInvalidate();
                    lastScreenUpdate = System.currentTimeMillis();
                }
                // The next request goes out even if decoding failed, which keeps the screenshot
                // stream running.
                requestNewScreenshot();
                return true;

        }
        return false;
    }

}
