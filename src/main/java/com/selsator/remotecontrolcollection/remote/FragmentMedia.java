/*
 * Media remote screen: it inflates the classic media layout, wires each button to a command, and
 * sends those commands through the app's network object with this fragment as the receiver, so
 * onCommandSent runs after each send. Button taps go through one shared click listener. Most
 * buttons send a fixed media command through sendCommand. The two launch buttons instead build an
 * open command with a UTF-8 URL payload. On each resume the fragment leaves full screen, routes
 * hardware keys to a keyboard listener with the media volume commands, checks the licence of its
 * remote, and shows the volume hint only when that remote is unlocked.
 */
package com.selsator.remotecontrolcollection.remote;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandReceiver;
import com.selsator.remotecontrolcollection.command.CommandsV2;
import com.selsator.remotecontrolcollection.command.CommandsV3;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.HintHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;

public class FragmentMedia extends Fragment implements CommandReceiver {

    MobileApp app;

    View mediaFragment;

    /**
     * Set in onCreateView and read in onResume for the licence check and hint; it is null until
     * the view has been created.
     */
    Remote currentRemote;

    int screenHeightDip;
    int screenWidthDip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // get app instance
        app = (MobileApp) getActivity().getApplication();

        // inflate UI layout from xml
        mediaFragment = inflater.inflate(R.layout.fragment_remote_media_classic, container, false);
        setupUI();

        // setup references
        currentRemote = app.getRemotes().getRemotesList().get(4);

        return mediaFragment;
    }

    private void setupUI() {

        // setup onClickListeners
        View.OnClickListener mediaButtonClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.mediaPlay:
                        sendCommand(CommandsV2.cmd_media_play);
                        break;
                    case R.id.mediaPrevious:
                        sendCommand(CommandsV2.cmd_media_prev);
                        break;
                    case R.id.mediaNext:
                        sendCommand(CommandsV2.cmd_media_next);
                        break;
                    case R.id.mediaVolumeMute:
                        sendCommand(CommandsV2.cmd_media_mute);
                        break;
                    case R.id.mediaVolumeUp:
                        sendCommand(CommandsV2.cmd_media_volup);
                        break;
                    case R.id.mediaVolumeDown:
                        sendCommand(CommandsV2.cmd_media_voldown);
                        break;
                    case R.id.mediaLaunchPlayer:
                        sendCommand(CommandsV2.cmd_media_launch);
                        break;
                    case R.id.mediaLaunchCV:
                        // Open commands carry a payload, which sendCommand(byte[]) cannot attach,
                        // so the Command is built and sent inline with the same high priority and
                        // receiver as the other buttons.
                        byte[] launchCVCommand = CommandsV3.buildCommand(CommandsV3.cmd_open, (byte) 3);
                        Command launchCV = new Command(launchCVCommand, DataHelper.encodeUTF8("http://music-site.example/?ref=rcc"));
                        launchCV.setPriority(Command.PRIORITY_HIGH);
                        app.getNetwork().sendCommand(launchCV, FragmentMedia.this);
                        break;
                    case R.id.mediaLaunchSC:
                        byte[] launchSCCommand = CommandsV3.buildCommand(CommandsV3.cmd_open, (byte) 3);
                        Command launchSC = new Command(launchSCCommand, DataHelper.encodeUTF8("http://soundcloud.com"));
                        launchSC.setPriority(Command.PRIORITY_HIGH);
                        app.getNetwork().sendCommand(launchSC, FragmentMedia.this);
                        break;
                }
            }
        };
        // Each id handled in the switch needs its own registration here, or the matching button
        // never reaches the listener.
        mediaFragment.findViewById(R.id.mediaPlay).setOnClickListener(mediaButtonClicked);
        mediaFragment.findViewById(R.id.mediaPrevious).setOnClickListener(mediaButtonClicked);
        mediaFragment.findViewById(R.id.mediaNext).setOnClickListener(mediaButtonClicked);
        mediaFragment.findViewById(R.id.mediaVolumeMute).setOnClickListener(mediaButtonClicked);
        mediaFragment.findViewById(R.id.mediaVolumeUp).setOnClickListener(mediaButtonClicked);
        mediaFragment.findViewById(R.id.mediaVolumeDown).setOnClickListener(mediaButtonClicked);
        mediaFragment.findViewById(R.id.mediaLaunchPlayer).setOnClickListener(mediaButtonClicked);
        mediaFragment.findViewById(R.id.mediaLaunchCV).setOnClickListener(mediaButtonClicked);
        mediaFragment.findViewById(R.id.mediaLaunchSC).setOnClickListener(mediaButtonClicked);

    }

    private void checkLicense(Remote remote) {
        if (!remote.isUnlocked(app)) {
            remote.requestUnlock(app);
        }
    }

    /**
     * Wraps the raw command bytes with no payload and sends them at high priority, passing this
     * fragment so onCommandSent gets the result.
     */
    private void sendCommand(byte[] data) {
        Command mediaCommand = new Command(data);
        mediaCommand.setPriority(Command.PRIORITY_HIGH);
        app.getNetwork().sendCommand(mediaCommand, this);
    }

    private void setupKeyEventListener() {
        // getView() is only non-null after onCreateView has returned, which is why this runs from
        // onResume. The view must be focusable and focused to receive hardware key events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();

        byte[] volumeDown = CommandsV2.cmd_media_voldown;
        byte[] volumeUp = CommandsV2.cmd_media_volup;
        // Hands the listener the media volume commands, so the hardware volume keys send the same
        // bytes as the on-screen volume buttons.
        KeyboardListener keyboardListener = new KeyboardListener(app);
        keyboardListener.setVolumeDownCommandData(volumeDown);
        keyboardListener.setVolumeUpCommandData(volumeUp);
        getView().setOnKeyListener(keyboardListener);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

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
        if (currentRemote.isUnlocked(app)) {
            // checkLicense has just asked for an unlock if needed, so the hint appears only when
            // the remote is already unlocked at this point.
            app.getHints().showHint(HintHelper.HINT_MEDIA_VOLUME, 10);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCommandReceived(Command command) {
        // Returns false for every incoming command; this screen does not act on them.
        return false;
    }

    @Override
    public void onCommandSent(Command command, Boolean sendingSuccess) {
        if (sendingSuccess) {
            // The second byte of the sent data is read as the command type, so the data must hold
            // at least two bytes.
            int commandType = command.getData()[1];
            switch (commandType) {
                case CommandsV3.cmd_open:
                    break;
                case CommandsV2.cmd_media:
                    UiHelper.hapticFeedback(app);
                    break;
                default:
                    // Any other type returns before the feedback call below, so only open and
                    // media commands that were sent give haptic feedback.
                    return;
            }
            UiHelper.hapticFeedback(app);
        }
    }

}
