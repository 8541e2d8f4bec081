/*
 * Start screen with two cards that open the remotes and devices screens, behind which a blurred
 * screenshot from a connected device is shown and refreshed. While resumed, a background thread
 * ticks about every 200 ms and sends a screenshot request once the update interval has passed and
 * this fragment is the visible content. Replies arrive through the CommandReceiver callbacks,
 * registered from onStart to onStop. A screenshot reply is decoded and blurred, then the UI thread
 * moves the previous image to the old view and animates the new one in.
 */
package com.selsator.remoteinput;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selsator.remoteinput.command.Command;
import com.selsator.remoteinput.command.CommandReceiver;
import com.selsator.remoteinput.command.CommandsV3;
import com.selsator.remoteinput.device.FragmentDevices;
import com.selsator.remoteinput.helper.DataHelper;
import com.selsator.remoteinput.helper.HintHelper;
import com.selsator.remoteinput.helper.ImageHelper;
import com.selsator.remoteinput.helper.SettingsHelper;
import com.selsator.remoteinput.helper.UiHelper;
import com.selsator.remoteinput.helper.UpgradeHelper;
import com.selsator.remoteinput.network.NetworkHelper;
import com.selsator.remoteinput.remote.FragmentRemotes;
import com.selsator.remoteinput.remote.Remote;

public class FragmentStart extends Fragment implements CommandReceiver {

    MobileApp app;
    View startFragment;

    LinearLayout cardRemotes, cardDevices;
    ImageView remotesBack, devicesBack;
    ImageView remotesBackOld, devicesBackOld;

    /**
     * Both are volatile because the main thread writes them and the timer thread reads them to
     * decide when to stop.
     */
    volatile boolean shouldUpdateScreen = true;
    volatile Thread updateTimer;
    long lastScreenUpdate = 0;
    long lastScreenUpdateRequest = 0;
    /**
     * Defaults only; onResume overwrites all three. Width is in pixels and is sent in hundreds.
     */
    int screenUpdateInterval = 2000;
    int screenQuality = 20;
    int screenWidth = 500;
    Bitmap screenBackBitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        app = (MobileApp) getActivity().getApplication();
        startFragment = inflater.inflate(R.layout.fragment_start, container, false);
        setupUI();

        app.getAnalytics().trackScreenView(getClass().getName());
        return startFragment;
    }

    private void setupUI() {
        cardRemotes = (LinearLayout) startFragment.findViewById(R.id.mainMenuCardRemotes);
        cardDevices = (LinearLayout) startFragment.findViewById(R.id.mainMenuCardDevices);
        cardRemotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).setLastRemoteId(Remote.REMOTE_OVERVIEW);
                ((MainActivity) getActivity()).showContentFragment(new FragmentRemotes(), true);
                ((MainActivity) getActivity()).setLastNavigationId(R.id.mainNavigationItemRemotes);
            }
        });
        cardDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentDevices fragmentDevices = new FragmentDevices();
                ((MainActivity) getActivity()).showContentFragment(fragmentDevices, true);
                ((MainActivity) getActivity()).setLastNavigationId(R.id.mainNavigationItemDevices);
            }
        });

        remotesBack = (ImageView) startFragment.findViewById(R.id.startRemotesBackNew);
        devicesBack = (ImageView) startFragment.findViewById(R.id.startDevicesBackNew);
        remotesBackOld = (ImageView) startFragment.findViewById(R.id.startRemotesBackOld);
        devicesBackOld = (ImageView) startFragment.findViewById(R.id.startDevicesBackOld);

        if (!UpgradeHelper.isTrustedInstallation(app)){
        }
    }

    /**
     * Creates a new thread on every call. Assigning it to updateTimer retires any earlier thread,
     * because each one leaves its loop once updateTimer no longer refers to it. That stops the old
     * thread even when onResume sets shouldUpdateScreen back to true before the old thread saw it
     * false.
     */
    private void startUpdateTimer(){
        shouldUpdateScreen = true;
        updateTimer = new Thread() {
            @Override
            public void run() {

                try {
                    while(true){

                        updateTimerTick();

                        try {
                            // wait a bit
                            sleep(200);
                        }
                        catch (Exception ex){
                        }

                        // The check follows the sleep, so after stopUpdateTimer the thread ends
                        // within about 200 ms.
                        if (!shouldUpdateScreen || updateTimer != this){
                            break;
                        }
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }

            }
        };
        updateTimer.start();
    }

    private void stopUpdateTimer(){
        shouldUpdateScreen = false;
    }

    /**
     * Requests only when more than screenUpdateInterval ms have passed since the last request and
     * this fragment is the visible content. With 2000 ms and a last request at 10000, a tick at
     * 11900 does nothing and one at 12100 requests. Exceptions are printed here so the timer loop
     * keeps running.
     */
    private void updateTimerTick(){
        try {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastScreenUpdateRequest > screenUpdateInterval){
                if (((MainActivity) getActivity()).isVisibleContentFragment(this)) {
                    requestNewScreenshot();
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void requestNewScreenshot(){
        // only request new screenshot if a device is available
        if (app.getDevices().getAvailableDevices().size() < 1){
            return;
        }

        // Width goes out in hundreds of pixels, so 500 becomes 5 and 300 becomes 3; the quality
        // value is sent as is.
        byte byteScreenQuality = (byte) screenQuality;
        byte byteScreenWidth = (byte) (screenWidth / 100);
        byte[] data = CommandsV3.buildCommand(CommandsV3.cmd_get, CommandsV3.cmd_get_screenshot, byteScreenWidth, byteScreenQuality);

        Command screenshotCommand = new Command(data);
        screenshotCommand.setPriority(Command.PRIORITY_MEDIUM);
        app.getNetwork().sendCommand(screenshotCommand);

        // The timestamp is set only after a request is sent. With no device available, the early
        // return leaves it unchanged, so the timer tries again on its next tick.
        lastScreenUpdateRequest = System.currentTimeMillis();
    }

    /**
     * Any exception, such as data too short for index 1, is printed and the method returns false.
     */
    @Override
    public boolean onCommandReceived(Command command) {
        try{
            // Byte 1 is the command type. Only cmd_get is handled; everything else returns false.
            byte commandType = command.getData()[1];
            switch (commandType){
                case CommandsV3.cmd_get:
                    return handleGetCommand(command);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public void onCommandSent(Command command, Boolean success) {

    }

    /**
     * Byte 2 selects the get sub-type; only screenshots are handled, and every other sub-type
     * returns false. A screenshot reply counts as handled even when no bitmap can be decoded, in
     * which case the backgrounds stay as they are. A failure while decoding or updating is logged
     * and leaves the result false.
     */
    public boolean handleGetCommand(Command command){
        boolean didHandleCommand = false;
        byte configType = command.getData()[2];
        switch (configType){
            case CommandsV3.cmd_get_screenshot:
                try {
                    byte screenWidth = command.getData()[3];
                    byte screenQuality = command.getData()[4];
                    int startByteIndex = 4;

                    Bitmap screenBackground = DataHelper.byteArrayToBitmap(command.getData(), startByteIndex);
                    if (screenBackground != null) {
                        // The old view gets the current bitmap so the new one can animate in over
                        // it. The runnable takes screenBackBitmap when it is posted, before it is
                        // replaced.
                        updateOldBackgrounds();
                        screenBackBitmap = ImageHelper.blurBitmap(screenBackground, 10);
                        updateNewBackgrounds();
                        lastScreenUpdate = System.currentTimeMillis();
                    }

                    didHandleCommand = true;
                }
                catch (Exception ex){
                    Log.e("rcc", "Error while updating devices background");
                    ex.printStackTrace();
                }
                break;
        }
        return didHandleCommand;
    }

    /**
     * The runnable reads screenBackBitmap when it runs on the UI thread, not when it is posted, so
     * it shows whatever bitmap is current then. Only the devices background is animated.
     */
    private void updateNewBackgrounds(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageHelper.animateImageViewIn(getActivity(), devicesBack, screenBackBitmap);
            }
        });
    }

    /**
     * Copies the current bitmap into a local before posting, so a later replacement of
     * screenBackBitmap cannot change what the old view gets. On the first reply it is null, so the
     * old view gets no image.
     */
    private void updateOldBackgrounds(){
        final Bitmap oldBitmap = screenBackBitmap;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                devicesBackOld.setImageBitmap(oldBitmap);
                devicesBackOld.postInvalidate();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so replies that arrive after onPause has
        // stopped the timer are still handled.
        app.getNetwork().addCommandReceiver(this);

        app.getHints().showHint(HintHelper.HINT_FEEDBACK, 10);
        if (!NetworkHelper.isConnectedToWiFi(app)){
            UiHelper.showToast(app.getHints().getHint(HintHelper.HINT_WIFI)[0], getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // update visual settings for screenshot
        if (DataHelper.getSetting(SettingsHelper.PREF_LOW_UPDATE_FREQUENCY, false, app)){
            // Low-frequency mode doubles the interval to 4000 ms and lowers quality to 10 and
            // width to 300 px, which is sent as 3.
            screenUpdateInterval = 4000;
            screenQuality = 10;
            screenWidth = 300;
        }
        else {
            screenUpdateInterval = 2000;
            screenQuality = 20;
            screenWidth = 500;
        }

        // load new screen background
        startUpdateTimer();
        // Asks for a screenshot right away, without the visibility check the timer applies.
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

}
