/*
 * Shows a media remote screen whose buttons each send one high-priority command through the app's
 * network: either a fixed media command, or an open command that carries a UTF-8 encoded web
 * address. onCreateView inflates the layout, wires the buttons in setupUI and looks up the media
 * remote. onResume then makes the view focusable so hardware volume keys reach a KeyboardListener,
 * asks for an unlock when the remote is locked, and shows a volume hint. Every send passes this
 * fragment as the callback, so onCommandSent can give haptic feedback when a send succeeds.
 */
package com.selsator.remoteinput.remote;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsator.remoteinput.MobileApp;
import com.selsator.remoteinput.R;
import com.selsator.remoteinput.command.Command;
import com.selsator.remoteinput.command.CommandReceiver;
import com.selsator.remoteinput.command.CommandsV2;
import com.selsator.remoteinput.command.CommandsV3;
import com.selsator.remoteinput.helper.DataHelper;
import com.selsator.remoteinput.helper.HintHelper;
import com.selsator.remoteinput.helper.UiHelper;

public class FragmentMedia extends Fragment implements  CommandReceiver {

    View mediaFragment;
    MobileApp app;

    Remote currentRemote;

    int screenWidthDip;
    int screenHeightDip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (MobileApp) getActivity().getApplication();
        mediaFragment = inflater.inflate(R.layout.fragment_remote_media_classic, container, false);

        setupUI();

        // Looked up here so that onResume, which runs after onCreateView, can check its unlock
        // state; the click handlers never read it.
        currentRemote = app.getRemotes().getRemoteById(Remote.REMOTE_MEDIA);

        return mediaFragment;
    }

    private void setupUI() {

        // One listener is shared by all nine buttons and picks the command from the clicked view's
        // id; an id with no case sends nothing.
        View.OnClickListener mediaButtonClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] identifier;
                Command launchCommand;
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
                    case R.id.mediaVolumeUp:
                        sendCommand(CommandsV2.cmd_media_volup);
                        break;
                    case R.id.mediaVolumeDown:
                        sendCommand(CommandsV2.cmd_media_voldown);
                        break;
                    case R.id.mediaVolumeMute:
                        sendCommand(CommandsV2.cmd_media_mute);
                        break;
                    case R.id.mediaLaunchPlayer:
                        sendCommand(CommandsV2.cmd_media_launch);
                        break;
                    case R.id.mediaLaunchCV:
                        // Open commands are built with an identifier plus a separate payload and
                        // sent directly, not through sendCommand below, which only wraps raw bytes
                        // without a payload.
                        identifier = CommandsV3.buildCommand(CommandsV3.cmd_open, (byte) 3);
                        launchCommand = new Command(identifier, DataHelper.encodeUTF8("http://music-portal.example/?ref=rcc"));
                        launchCommand.setPriority(Command.PRIORITY_HIGH);
                        // Passing this fragment as the receiver routes the send result to
                        // onCommandSent.
                        app.getNetwork().sendCommand(launchCommand, FragmentMedia.this);
                        break;
                    case R.id.mediaLaunchSC:
                        identifier = CommandsV3.buildCommand(CommandsV3.cmd_open, (byte) 3);
                        launchCommand = new Command(identifier, DataHelper.encodeUTF8("http://soundcloud.com"));
                        launchCommand.setPriority(Command.PRIORITY_HIGH);
                        app.getNetwork().sendCommand(launchCommand, FragmentMedia.this);
                        break;
                }
            }
        };

        // A button registered here without a matching case in the switch would click silently.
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

    /**
     * Requests an unlock only when the remote is locked; an unlocked remote leads to no call at
     * all.
     */
    private void checkLicense(Remote remote) {
        if (!remote.isUnlocked(app)) {
            remote.requestUnlock(app);
        }
    }

    /**
     * The value is used as the whole command with no separate identifier, and this fragment
     * receives the send result.
     */
    private void sendCommand(byte[] value) {
        Command mediaCommand = new Command(value);
        mediaCommand.setPriority(Command.PRIORITY_HIGH);
        app.getNetwork().sendCommand(mediaCommand, this);
    }

    /**
     * The view must be focusable in touch mode and hold focus, or the key listener would receive
     * no key events.
     */
    private void setupKeyEventListener() {
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();

        // Handing the same volume bytes as the on-screen buttons makes the hardware volume keys
        // send identical media commands.
        byte [] commandBytesVolumeDown = CommandsV2.cmd_media_voldown;
        byte [] commandBytesVolumeUp = CommandsV2.cmd_media_volup;
        KeyboardListener keyboardListener = new KeyboardListener(app);
        keyboardListener.setVolumeDownCommandData(commandBytesVolumeDown);
        keyboardListener.setVolumeUpCommandData(commandBytesVolumeUp);

        getView().setOnKeyListener(keyboardListener);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        UiHelper.toggleFullScreen(false, getActivity());
        UiHelper.unlockScreenOrientation(getActivity());

        // Read again on every resume because the orientation is unlocked just above and the screen
        // size can change between resumes.
        screenHeightDip = UiHelper.getScreenHeightDip(getActivity());
        screenWidthDip = UiHelper.getScreenWidthDip(getActivity());

        setupKeyEventListener();

        // Check license
        checkLicense(currentRemote);

        // isUnlocked is checked again after the unlock request, so the hint appears only if the
        // remote is unlocked at this point.
        if (currentRemote.isUnlocked(app)) {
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
    public boolean onCommandReceived(Command commandReceived) {
        // Returning false means this fragment takes no action on incoming commands.
        return false;
    }

    @Override
    public void onCommandSent(Command commandSent, Boolean success) {
        if (success) {
            // The byte at index 1 of the sent data picks the feedback: an open command vibrates
            // once, a media command twice, and any other value or a failed send gives none.
            switch (commandSent.getData()[1]) {
                case CommandsV3.cmd_open:
                    UiHelper.hapticFeedback(app);
                    break;
                case CommandsV2.cmd_media:
                    UiHelper.hapticFeedback(app);
                    UiHelper.hapticFeedback(app);
                    break;
            }
        }
    }
}
