/*
 * Shows the start screen's two navigation cards and keeps a blurred, regularly refreshed device
 * screenshot behind the devices card. onResume picks the request interval, quality and width from
 * a setting, starts a polling thread and sends one request at once. Each tick sends a screenshot
 * command through the app network only when the interval has passed and this fragment is the
 * visible content. Replies arrive through onCommandReceived while the fragment is registered
 * between onStart and onStop; they are decoded, blurred and faded into the image views on the UI
 * thread. onPause clears the flag that keeps the thread running.
 */
package com.selsator.remotecontrolcollection;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandReceiver;
import com.selsator.remotecontrolcollection.command.CommandsV3;
import com.selsator.remotecontrolcollection.device.FragmentDevices;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.HintHelper;
import com.selsator.remotecontrolcollection.helper.ImageHelper;
import com.selsator.remotecontrolcollection.helper.SettingsHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;
import com.selsator.remotecontrolcollection.helper.UpgradeHelper;
import com.selsator.remotecontrolcollection.network.NetworkHelper;
import com.selsator.remotecontrolcollection.remote.FragmentRemotes;
import com.selsator.remotecontrolcollection.remote.Remote;

public class FragmentStart extends Fragment implements CommandReceiver {

    MobileApp app;

    View startFragment;
    LinearLayout cardDevices;
    LinearLayout cardRemotes;

    ImageView devicesBack;
    ImageView devicesBackOld;
    ImageView remotesBack;
    ImageView remotesBackOld;
    Bitmap screenBackBitmap;

    /**
     * shouldUpdateScreen and updateTimer are volatile because the polling thread reads them while
     * lifecycle calls on the main thread write them.
     */
    volatile boolean shouldUpdateScreen = true;
    volatile Thread updateTimer;
    long lastScreenUpdate = 0;
    long lastScreenUpdateRequest = 0;
    /**
     * These defaults match the normal setting; onResume overwrites all three before the timer
     * starts.
     */
    int screenUpdateInterval = 2000;
    int screenQuality = 20;
    int screenWidth = 500;

    public FragmentStart() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Set here and used by onStart and onResume, which the fragment lifecycle calls after
        // onCreateView.
        this.app = (MobileApp) getActivity().getApplication();

        // Inflate the layout for this fragment
        startFragment = inflater.inflate(R.layout.fragment_start, container, false);

        setupUI();

        app.getAnalytics().trackScreenView(this.getClass().getName());

        return startFragment;
    }

    private void setupUI() {
        cardRemotes = (LinearLayout) startFragment.findViewById(R.id.mainMenuCardRemotes);
        cardDevices = (LinearLayout) startFragment.findViewById(R.id.mainMenuCardDevices);

        // Opens the remotes overview as the content fragment and records the remotes navigation
        // item in the activity.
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
                FragmentDevices newFragment = new FragmentDevices();
                ((MainActivity) getActivity()).showContentFragment(newFragment, true);
                ((MainActivity) getActivity()).setLastNavigationId(R.id.mainNavigationItemDevices);
            }
        });

        // The new and old views form pairs; the screenshot code below updates only the devices
        // pair, the old view holding the previous bitmap while the new one animates in.
        remotesBack = (ImageView) startFragment.findViewById(R.id.startRemotesBackNew);
        devicesBack = (ImageView) startFragment.findViewById(R.id.startDevicesBackNew);
        remotesBackOld = (ImageView) startFragment.findViewById(R.id.startRemotesBackOld);
        devicesBackOld = (ImageView) startFragment.findViewById(R.id.startDevicesBackOld);

        if (!UpgradeHelper.isTrustedInstallation(app)) {
        }
    }

    /**
     * Each call starts a new thread, and an older one stops at its next check. The do-while runs at
     * least one tick even if the flag is cleared first. Ticks come every 200 ms, but requests are spaced by screenUpdateInterval.
     */
    private void startUpdateTimer() {
        shouldUpdateScreen = true;
        // The loop compares updateTimer with itself, so once a newer thread is assigned this one
        // leaves after its current sleep.
        updateTimer = new Thread() {
            public void run() {
                try {
                    do {
                        updateTimerTick();
                        try {
                            // An interrupted sleep is ignored and the loop condition is checked
                            // again.
                            sleep(200);
                        } catch (Exception e) {
                        }
                    } while (shouldUpdateScreen && updateTimer == this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        updateTimer.start();
    }

    private void stopUpdateTimer() {
        shouldUpdateScreen = false;
    }


    private void updateTimerTick() {
        try {
            long currentTime = System.currentTimeMillis();
            // The difference must exceed, not equal, the interval, so with 2000 ms a request goes
            // out on the first tick more than 2000 ms after the previous one.
            if (currentTime - lastScreenUpdateRequest > screenUpdateInterval) {
                // getActivity() returns null once the fragment is detached; the exception that
                // follows is caught below and only printed.
                if (((MainActivity) getActivity()).isVisibleContentFragment(this)) {
                    requestNewScreenshot();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private void requestNewScreenshot() {
        // With no available device nothing is sent and lastScreenUpdateRequest stays unchanged, so
        // the next tick tries again.
        if (app.getDevices().getAvailableDevices().size() >= 1) {
            // request a screenshot of the given width (in hundreds) and quality
            byte[] commandData = CommandsV3.buildCommand(CommandsV3.cmd_get, CommandsV3.cmd_get_screenshot, (byte) (screenWidth / 100), (byte) screenQuality);
            Command screenCommand = new Command(commandData);
            screenCommand.setPriority(Command.PRIORITY_MEDIUM);
            app.getNetwork().sendCommand(screenCommand);

            // The timestamp is taken when the request is sent, so the interval counts from
            // requests, not from replies.
            lastScreenUpdateRequest = System.currentTimeMillis();
        }
    }


    /* CommandReceiver */

    @Override
    public boolean onCommandReceived(Command command) {
        try {
            // Byte 1 is the main command. Anything other than cmd_get returns false as not handled.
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

    }


    /* Get command handler */

    public boolean handleGetCommand(Command command) {
        // Byte 2 is the sub command. Only cmd_get_screenshot is handled. An exception falls
        // through to false.
        switch (command.getData()[2]) {
            case CommandsV3.cmd_get_screenshot:
                try{

                    byte screenshotHeight = command.getData()[3];
                    byte screenshotWidth = command.getData()[4];
                    Bitmap screenshotBitmap = DataHelper.byteArrayToBitmap(command.getData(), 4);

                    // A null bitmap leaves the backgrounds as they are, but the command is still
                    // reported as handled.
                    if(screenshotBitmap != null) {
                        // The old view must receive the current bitmap before screenBackBitmap is
                        // replaced, otherwise both views would end up with the new image.
                        updateOldBackgrounds();
                        screenBackBitmap = ImageHelper.blurBitmap(screenshotBitmap, 10);
                        updateNewBackgrounds();
                        lastScreenUpdate = System.currentTimeMillis();
                    }

                    // Returning true stops other handling of this reply; only an exception reaches
                    // the false below.
                    return true;
                } catch (Exception ex) {
                    Log.e("rcc", "Error while updating devices background");
                    ex.printStackTrace();
                }

        }
        return false;
    }

    private void updateNewBackgrounds() {
        // Posted to the UI thread because views may only be changed there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageHelper.animateImageViewIn(getActivity(), devicesBack, screenBackBitmap);
            }
        });
    }

    private void updateOldBackgrounds() {
        // The current bitmap is captured in a final local, so the posted runnable shows the
        // previous screenshot even if it runs after the field is reassigned.
        final Bitmap oldBitmap = screenBackBitmap;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                devicesBackOld.setImageBitmap(oldBitmap);
                devicesBackOld.postInvalidate();
            }
        });
    }


    /* Lifecycle */

    @Override
    public void onStart() {
        super.onStart();

        // Pairs with removeCommandReceiver in onStop, so replies reach this fragment only while it
        // is started.
        app.getNetwork().addCommandReceiver(this);
        app.getHints().showHint(HintHelper.HINT_FEEDBACK, 10);


        // The toast shows the first entry of the WiFi hint when no WiFi connection is active.
        if (!NetworkHelper.isConnectedToWiFi(app)) {
            // no WiFi is active at the moment
            UiHelper.showToast(app.getHints().getHint(HintHelper.HINT_WIFI)[0], getActivity());
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The low-frequency setting doubles the interval to 4000 ms and lowers quality from 20 to
        // 10 and width from 500 to 300.
        if (DataHelper.getSetting(SettingsHelper.PREF_LOW_UPDATE_FREQUENCY, false, app)) {
            screenUpdateInterval = 4000;
            screenQuality = 10;
            screenWidth = 300;
        } else {
            screenUpdateInterval = 2000;
            screenQuality = 20;
            screenWidth = 500;
        }

        // The direct request asks for a screenshot at once instead of waiting until a tick finds
        // the interval passed.
        startUpdateTimer();
        requestNewScreenshot();
    }

    @Override
    public void onPause() {
        super.onPause();

        // This only clears the flag; the thread exits after its current sleep, and a later
        // onResume starts a fresh one.
        stopUpdateTimer();
    }

    @Override
    public void onStop() {
        super.onStop();

        app.getNetwork().removeCommandReceiver(this);
    }

}
