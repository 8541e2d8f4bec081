/*
 * Shows a live, periodically refreshed screenshot of the remote screen as a touch area, surrounded
 * by slide and media controls. onCreateView inflates the layout, and setupUI wires the touch area,
 * a layout listener and one click listener shared by all buttons. onResume reads settings, starts
 * a background loop that ticks about every 50 ms, requests a first screenshot and sizes the
 * container; onPause ends the loop. Each tick sends pointer positions while a finger is down,
 * re-requests screenshots when they are overdue and refreshes a blurred background and
 * palette-tinted controls. Screenshot replies reach handleGetCommand through onCommandReceived,
 * which is registered from onStart to onStop.
 */
package com.selsator.remoteinput.remote;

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

import com.selsator.remoteinput.MobileApp;
import com.selsator.remoteinput.R;
import com.selsator.remoteinput.command.Command;
import com.selsator.remoteinput.command.CommandReceiver;
import com.selsator.remoteinput.command.CommandsV2;
import com.selsator.remoteinput.command.CommandsV3;
import com.selsator.remoteinput.helper.DataHelper;
import com.selsator.remoteinput.helper.HintHelper;
import com.selsator.remoteinput.helper.ImageHelper;
import com.selsator.remoteinput.helper.SettingsHelper;
import com.selsator.remoteinput.helper.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class FragmentPresenter extends Fragment implements CommandReceiver {

    MobileApp app;
    Remote currentRemote;
    ScreenArea screenArea;

    View presenterFragment;
    RelativeLayout presenterRoot, screenContainer;
    RelativeLayout screenBackgroundOverlay;
    ImageView screenBackground, screenBackgroundOld;
    RelativeLayout buttonPrevious, buttonNext, buttonPause, buttonFullScreen, buttonMute, buttonSwitchScreen;

    /**
     * Written by the touch listener on the UI thread and read by the loop thread in
     * updateTimerTick to decide whether to send pointer positions.
     */
    boolean touchPadDown = false;
    /**
     * Volatile because stopUpdateTimer writes it on the UI thread while the loop thread reads it
     * on each iteration.
     */
    volatile boolean shouldUpdateCursor = false;
    /**
     * The loop exits once this no longer points at its own thread, so a newer thread started by a
     * later onResume makes any older one stop.
     */
    volatile Thread updateTimer;
    boolean isUpdatingCursor = false, isInFullScreen = true;

    long lastCursorUpdate = 0;
    /**
     * Milliseconds between pointer sends; onResume replaces it according to the
     * low-update-frequency setting.
     */
    int cursorUpdateInterval = FragmentMouse.CURSOR_UPDATE_INTERVAL_DEFAULT;

    /**
     * Timestamps from System.currentTimeMillis, compared against the millisecond intervals below
     * in updateTimerTick.
     */
    long lastScreenUpdate = 0;
    long lastScreenUpdateRequest = 0;
    long lastBackgroundUpdate = 0;
    int backgroundUpdateInterval = 3000;
    int screenUpdateInterval = 2000;
    int screenQuality = FragmentDesktop.SCREEN_QUALITY_NORMAL;
    /**
     * screenWidth is the requested screenshot width, which setupUI sets to twice the screen width
     * in dip and requestNewScreenshot sends in hundreds.
     */
    int screenHeightDip, screenWidthDip, screenWidth = 500, minimumControlHeight;

    /**
     * Previous vibrant swatch, used as the start colour when the buttons fade to a new one.
     */
    Palette.Swatch lastSwatch;

    /**
     * Each move event replaces this list instead of changing it, so the loop thread sees either
     * the old list or the new one.
     */
    volatile List<Point> lastTouchPoints = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (MobileApp) getActivity().getApplication();

        presenterFragment = inflater.inflate(R.layout.fragment_remote_presenter, container, false);
        // setupUI looks views up in presenterFragment, so it must run after the inflate.
        setupUI();
        // onResume passes this to checkLicense and uses it for the hint check, so it has to be set
        // before the fragment resumes.
        currentRemote = app.getRemotes().getRemoteById(Remote.REMOTE_PRESENTER);

        return presenterFragment;
    }

    private void setupUI() {
        // Height in pixels kept free for the controls in portrait; adabtLayoutToScreenSize
        // subtracts it from the root height.
        this.minimumControlHeight = UiHelper.dipToPx(150, getActivity());
        // For example, a 360 dip wide screen gives 720, which is sent as 7.
        this.screenWidth = UiHelper.getScreenWidthDip(getActivity()) * 2;

        screenContainer = (RelativeLayout) presenterFragment.findViewById(R.id.presenterScreenContainer);
        screenBackground = (ImageView) presenterFragment.findViewById(R.id.presenterScreenBackground);
        screenBackgroundOld = (ImageView) presenterFragment.findViewById(R.id.presenterScreenBackgroundOld);
        screenBackgroundOverlay = (RelativeLayout) presenterFragment.findViewById(R.id.presenterScreenBackgroundOverlay);

        buttonPrevious = (RelativeLayout) presenterFragment.findViewById(R.id.presenterPrevious);
        buttonNext = (RelativeLayout) presenterFragment.findViewById(R.id.presenterNext);
        buttonPause = (RelativeLayout) presenterFragment.findViewById(R.id.presenterPause);
        buttonFullScreen = (RelativeLayout) presenterFragment.findViewById(R.id.presenterFullScreen);
        buttonMute = (RelativeLayout) presenterFragment.findViewById(R.id.presenterMute);
        buttonSwitchScreen = (RelativeLayout) presenterFragment.findViewById(R.id.presenterSwitchScreen);

        // add screen area view
        screenArea = new ScreenArea(getActivity());
        // A bundled placeholder gives screenArea a current screenshot, and therefore a ratio for
        // layout, before the first real one arrives.
        Bitmap placeholderScreenshot = BitmapFactory.decodeResource(getResources(), R.drawable.screenshot);
        screenArea.setScreenshotCurrent(placeholderScreenshot);
        screenArea.setFitCanvasWidth(true);
        screenContainer.addView(screenArea);

        screenContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Only ACTION_DOWN, the first finger, reaches here; getAction is not
                        // masked, so extra fingers going down or up fall through to default and
                        // only cause a redraw.
                        touchPadDown = true;
                        if (event.getPointerCount() == 1) {
                            screenArea.onFirstPointerDown();
                        }
                        // The press is sent at once at high priority through sendCommand, while
                        // positions follow later from the timer loop.
                        sendCommand(new byte[]{CommandsV3.cmd_mouse_pad_action, CommandsV3.cmd_action_down});
                        break;
                    case MotionEvent.ACTION_UP:
                        if (event.getPointerCount() == 1) {
                            touchPadDown = false;
                            screenArea.onAllPointersUp();
                        }
                        sendCommand(new byte[]{CommandsV3.cmd_mouse_pad_action, CommandsV3.cmd_action_up});
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Every current pointer is collected, so multi-finger moves send all
                        // points to screenArea.
                        List<Point> movedPoints = new ArrayList<>();
                        for (int i = 0; i < event.getPointerCount(); i++) {
                            Point currentPoint = new Point((int) event.getX(i), (int) event.getY(i));
                            movedPoints.add(currentPoint);
                        }
                        lastTouchPoints = movedPoints;
                        screenArea.setTouchPoints(lastTouchPoints);
                        break;
                    default:

                        break;
                }

                // Redraws after every event, including ignored ones.
                screenArea.invalidate();

                // Returning true consumes ACTION_DOWN, which is what makes the view receive the
                // MOVE and UP events that follow.
                return true;
            }
        });

        // adjust size of the screen area container once the layout is inflated
        presenterRoot = (RelativeLayout) presenterFragment.findViewById(R.id.presenterRoot);
        // Runs on every layout pass. Ratios are rounded to hundredths, so small pixel differences
        // don't trigger a resize: a 1080x608 container gives 178, and a 16:9 screenshot gives
        // 177.78, which also rounds to 178, so nothing happens. A resize causes another pass,
        // which then finds the ratios equal.
        presenterRoot.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            float containerRatio = Math.round(((float) screenContainer.getMeasuredWidth() / (float) screenContainer.getMeasuredHeight()) * 100f);
                            float screenRatio = Math.round(screenArea.getScreenRatio() * 100f);

                            if (containerRatio != screenRatio) {
                                Log.d("", "Container ratio differs from screen ratio: " + containerRatio + "" + screenRatio);
                                adabtLayoutToScreenSize();
                            }
                        } catch (Exception ex) {
                        }
                    }
                });

        // One listener serves all six buttons and dispatches on the clicked view's id.
        View.OnClickListener onPresenterControlClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Command commandToSend;

                switch (v.getId()) {
                    case R.id.presenterPrevious:
                        // simulate up key press
                        KeyboardListener.sendKeyCodeClick(KeyEvent.KEYCODE_DPAD_UP, app, FragmentPresenter.this);
                        break;
                    case R.id.presenterNext:
                        // simulate down key press
                        KeyboardListener.sendKeyCodeClick(KeyEvent.KEYCODE_DPAD_DOWN, app, FragmentPresenter.this);
                        break;
                    case R.id.presenterPause:
                        KeyboardListener.sendKeyString("", app, FragmentPresenter.this);
                        break;
                    case R.id.presenterFullScreen:
                        // The full-screen state is tracked here only; onResume forces it back to
                        // true.
                        if (isInFullScreen) {
                            UiHelper.toggleFullScreen(false, getActivity());
                            isInFullScreen = false;
                        } else {
                            UiHelper.toggleFullScreen(true, getActivity());
                            isInFullScreen = true;
                        }
                        break;
                    case R.id.presenterMute:
                        // invert mute state
                        commandToSend = new Command(CommandsV2.cmd_media_mute);
                        commandToSend.setPriority(Command.PRIORITY_HIGH);
                        app.getNetwork().sendCommand(commandToSend, FragmentPresenter.this);
                        break;
                    case R.id.presenterSwitchScreen:
                        commandToSend = new Command(CommandsV2.cmd_request_screen_next);
                        commandToSend.setPriority(Command.PRIORITY_HIGH);
                        app.getNetwork().sendCommand(commandToSend, FragmentPresenter.this);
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
     * Called on every onResume, so an unlock request appears each time a locked remote is shown.
     */
    private void checkLicense(Remote remote) {
        if (!remote.isUnlocked(app)) {
            remote.requestUnlock(app);
        }
    }

    /**
     * The height follows the screenshot's aspect ratio: width 1080 at ratio 1.6 gives 675. Without
     * a screenshot it falls back to 16:9, which gives 1080 * 9 / 16 = 607. In portrait it is
     * capped so the controls below keep at least minimumControlHeight.
     */
    private void adabtLayoutToScreenSize() {
        int optimalContainerHeight;
        if (screenArea.getScreenshotCurrent() != null) {
            optimalContainerHeight = (int) ((float) screenContainer.getMeasuredWidth() / screenArea.getScreenRatio());
        } else {
            optimalContainerHeight = screenContainer.getMeasuredWidth() * 9 / 16;
        }
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            optimalContainerHeight = Math.min(optimalContainerHeight, presenterRoot.getMeasuredHeight() - minimumControlHeight);
        }
        Log.d("", "Resizing container to " + optimalContainerHeight);
        // Fresh params with full width replace the container's existing layout params.
        screenContainer.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                optimalContainerHeight));
        screenContainer.requestLayout();

    }

    /**
     * Quality and width each travel as one byte, with width in hundreds using integer division, so
     * 750 becomes 7. Recording the request time makes the timer wait screenUpdateInterval before
     * asking again.
     */
    private void requestNewScreenshot() {
        byte quality = (byte) screenQuality;
        byte width = (byte) (screenWidth / 100);
        byte[] command = CommandsV3.buildCommand(CommandsV3.cmd_get, CommandsV3.cmd_get_screenshot, width, quality);

        Command screenshotCommand = new Command(command);
        screenshotCommand.setPriority(Command.PRIORITY_HIGH);
        app.getNetwork().sendCommand(screenshotCommand);
        lastScreenUpdateRequest = System.currentTimeMillis();
    }

    /**
     * The loop runs updateTimerTick, then sleeps 50 ms, until stopUpdateTimer clears the flag or
     * another thread replaces updateTimer; isUpdatingCursor drops to false when it ends.
     */
    private void startUpdateTimer() {
        this.shouldUpdateCursor = true;
        this.isUpdatingCursor = true;

        updateTimer = new Thread() {
            public void run() {
                try {
                    do {
                        updateTimerTick();
                        try {
                            // An interrupted sleep is ignored, and the loop still checks its exit
                            // condition.
                            sleep(50);
                        } catch (Exception ex) {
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

    private void stopUpdateTimer() {
        this.shouldUpdateCursor = false;
    }

    /**
     * Runs on the loop thread and applies three separate throttles: pointer sends, screenshot
     * requests and background refreshes. Each catches its own failure, so a tick never ends the
     * loop.
     */
    private void updateTimerTick() {
        try {
            long now = System.currentTimeMillis();

            // only send the current cursor position if the last is more than X ms ago
            if ((now - lastCursorUpdate) > cursorUpdateInterval && touchPadDown && lastTouchPoints.size() > 0) {
                byte[] commandIdentifier = CommandsV3.buildCommand(CommandsV3.cmd_mouse, CommandsV3.cmd_mouse_pointers_absolute_presenter);
                byte[] value = screenArea.getCursorPosition();
                Command cursorCommand = new Command(commandIdentifier, value);
                cursorCommand.setPriority(Command.PRIORITY_LOW);
                app.getNetwork().sendCommand(cursorCommand);
                lastCursorUpdate = now;
            }

            // only request a new screenshot if the last is more than X ms ago
            if ((now - lastScreenUpdateRequest) > screenUpdateInterval) {
                requestNewScreenshot();
            }

            if ((now - lastBackgroundUpdate) > backgroundUpdateInterval) {
                updateBackground();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called on the loop thread, so scaling to 500 and blurring with radius 20 happen off the UI
     * thread before the fade is posted. After backgroundUpdateInterval minus 200 ms (2800 ms) the
     * same bitmap is copied into screenBackgroundOld, which becomes the base that the next fade
     * starts from. The palette runs asynchronously, and when there is no vibrant swatch the
     * colours stay as they are.
     */
    private void updateBackground() {
        try {
            // update the background if a screenshot is available
            if (screenArea.getScreenshotCurrent() != null) {
                final Bitmap screenshotBlurred = ImageHelper.blurBitmap(ImageHelper.scaleBitmap(screenArea.getScreenshotCurrent(), 500), 20);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageHelper.animateImageViewInSlow(getActivity(), screenBackground, screenshotBlurred);

                        // Created inside the posted runnable, so the handler is tied to the UI
                        // thread's looper.
                        Handler handler = new Handler();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                screenBackgroundOld.setImageBitmap(screenshotBlurred);
                                screenBackgroundOld.postInvalidate();
                            }
                        };
                        handler.postDelayed(runnable, backgroundUpdateInterval - 200);
                    }
                });
                // update the background overlay based on the current screenshot
                Palette.generateAsync(screenArea.getScreenshotCurrent(), new Palette.PaletteAsyncListener() {
                    public void onGenerated(Palette palette) {
                        Palette.Swatch vibrantSwatch = palette.getVibrantSwatch();
                        if (vibrantSwatch != null) {

                            // On the first swatch the start colour equals the target, so the
                            // buttons don't fade from an unrelated colour.
                            if (lastSwatch == null) {
                                lastSwatch = vibrantSwatch;
                            }
                            int backgroundColor = UiHelper.lightenColor(vibrantSwatch.getRgb(), 0.5f);
                            UiHelper.fadeToBackgroundColor(screenBackgroundOverlay, backgroundColor, UiHelper.ANIMATION_DURATION_VERY_SLOW);

                            // update control icons colors
                            UiHelper.fadeToBackgroundShapeColor(buttonPrevious, lastSwatch.getRgb(), vibrantSwatch.getRgb(), UiHelper.ANIMATION_DURATION_VERY_SLOW);
                            UiHelper.fadeToBackgroundShapeColor(buttonNext, lastSwatch.getRgb(), vibrantSwatch.getRgb(), UiHelper.ANIMATION_DURATION_VERY_SLOW);
                            UiHelper.fadeToBackgroundShapeColor(buttonPause, lastSwatch.getRgb(), vibrantSwatch.getRgb(), UiHelper.ANIMATION_DURATION_VERY_SLOW);
                            UiHelper.fadeToBackgroundShapeColor(buttonFullScreen, lastSwatch.getRgb(), vibrantSwatch.getRgb(), UiHelper.ANIMATION_DURATION_VERY_SLOW);
                            UiHelper.fadeToBackgroundShapeColor(buttonMute, lastSwatch.getRgb(), vibrantSwatch.getRgb(), UiHelper.ANIMATION_DURATION_VERY_SLOW);
                            UiHelper.fadeToBackgroundShapeColor(buttonSwitchScreen, lastSwatch.getRgb(), vibrantSwatch.getRgb(), UiHelper.ANIMATION_DURATION_VERY_SLOW);

                            lastSwatch = vibrantSwatch;
                        }
                    }
                });
            }
            // Set even when there is no screenshot, so the next attempt waits a full interval.
            lastBackgroundUpdate = System.currentTimeMillis();
        } catch (Exception ex) {
            Log.e("", "Unable to update screen background");
        }
    }

    /**
     * Prefixes the given touch action bytes with the presenter command identifier and sends them
     * at high priority without a sent callback.
     */
    private void sendCommand(byte[] value) {
        byte[] commandIdentifier = CommandsV3.buildCommand(CommandsV3.cmd_presenter);
        Command presenterCommand = new Command(commandIdentifier, value);
        presenterCommand.setPriority(Command.PRIORITY_HIGH);
        app.getNetwork().sendCommand(presenterCommand);
    }

    /**
     * The view must be focusable and focused to get key events. The volume keys are mapped to
     * keycode-click commands, each built from the identifier followed by the keycode's int bytes:
     * volume down becomes DPAD down (next) and volume up becomes DPAD up (previous). Each onResume
     * installs a new listener.
     */
    private void setupKeyEventListener() {
        // set key listener for volume control
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        byte[] commandIdentifier = CommandsV3.buildCommand(CommandsV3.cmd_keyboard, CommandsV3.cmd_keyboard_keycode, CommandsV3.cmd_action_click);

        byte[] valueDown = DataHelper.getBytesFromInt(KeyEvent.KEYCODE_DPAD_DOWN);
        byte[] commandDown = DataHelper.concatenateByteArrays(commandIdentifier, valueDown);

        byte[] valueUp = DataHelper.getBytesFromInt(KeyEvent.KEYCODE_DPAD_UP);
        byte[] commandUp = DataHelper.concatenateByteArrays(commandIdentifier, valueUp);

        KeyboardListener keyboardListener = new KeyboardListener(app);
        keyboardListener.setVolumeDownCommandData(commandDown);
        keyboardListener.setVolumeUpCommandData(commandUp);

        getView().setOnKeyListener(keyboardListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts until onStop, so replies can still arrive while paused even though
        // the loop has stopped.
        app.getNetwork().addCommandReceiver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Settings are read before startUpdateTimer, so the first tick already uses the chosen
        // interval and quality.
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

        startUpdateTimer();
        // Full screen and the orientation lock are undone in FragmentRemotes.onStop.
        UiHelper.toggleFullScreen(true, getActivity());
        UiHelper.lockScreenOrientation(getActivity());
        isInFullScreen = true;
        this.screenHeightDip = UiHelper.getScreenHeightDip(getActivity());
        this.screenWidthDip = UiHelper.getScreenWidthDip(getActivity());

        checkLicense(currentRemote);
        setupKeyEventListener();
        // Requested right away rather than waiting for the loop's first check.
        requestNewScreenshot();
        adabtLayoutToScreenSize();

        // The hint is only shown once the remote is unlocked.
        if (currentRemote.isUnlocked(app)) {
            app.getHints().showHint(HintHelper.HINT_PRESENTER_VOLUME, 5);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The loop thread finishes its current sleep and tick before it exits.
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
            byte[] data = command.getData();
            // Byte 1 holds the command category, and only get commands are handled. Any exception,
            // such as data that is too short, is logged and the method returns false.
            switch (data[1]) {
                case CommandsV3.cmd_get:
                    return handleGetCommand(command);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public void onCommandSent(Command command, Boolean wasSuccess) {
        KeyboardListener.commandSent(command, wasSuccess, app);
    }

    /**
     * Byte 2 picks the get subtype, and screenshot image data starts at offset 4.
     */
    public boolean handleGetCommand(Command command) {
        byte[] data = command.getData();
        boolean commandHandled = true;
        switch (data[2]) {
            case CommandsV3.cmd_get_screenshot:
                Bitmap newScreenshot = DataHelper.byteArrayToBitmap(command.getData(), 4);
                // An image that can't be decoded is skipped, but the request below still goes out
                // so the chain of requests continues.
                if (newScreenshot != null) {
                    screenArea.setScreenshotNew(newScreenshot);
                    // postInvalidate is used because replies may not arrive on the UI thread.
                    screenArea.postInvalidate();
                    lastScreenUpdate = System.currentTimeMillis();
                }
                requestNewScreenshot();
                break;
            default:
                commandHandled = false;
                break;
        }
        return commandHandled;
    }

}
