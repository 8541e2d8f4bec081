/*
 * Serves as the keyboard remote's key listener and as the receiver of its sent commands. onKey
 * passes on only released keys. It sends non-printing keys and F1 to F12 as key code clicks and
 * everything else as UTF-8 text, and it maps Back to closing the remote. Volume keys are forwarded
 * only after a setter has supplied ready command bytes. The static send helpers build CommandsV3
 * ids and hand each command to the network with high priority, and onCommandSent ends in
 * commandSent for the haptic feedback.
 */
package com.selsator.remotecontrolcollection.remote;

import android.view.KeyEvent;
import android.view.View;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandReceiver;
import com.selsator.remotecontrolcollection.command.CommandsV2;
import com.selsator.remotecontrolcollection.command.CommandsV3;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;

/**
 * Turns key events into remote keyboard commands. Also gives haptic feedback once a keyboard
 * command has been sent.
 */
public class KeyboardListener implements View.OnKeyListener, CommandReceiver {

    private MobileApp app;
    /**
     * Ready command bytes for a volume key, used whole as the Command. Null leaves the key to the
     * system.
     */
    private byte[] volumeDownCommandData = null;
    private byte[] volumeUpCommandData = null;

    public KeyboardListener(MobileApp app) {
        this.app = app;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Set by the switch for keys with no useful text, which must go by key code.
        boolean sendAsKeyCode = false;
        // Only non-canceled ACTION_UP events are sent. Down events of volume keys that have a
        // command are consumed, so the system volume does not change. A KEYCODE_UNKNOWN event of
        // several characters still falls through, because its text arrives in getCharacters.
        if (event.isCanceled() || event.getAction() != KeyEvent.ACTION_UP) {
            // consume volume keys that are mapped to a command
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && volumeDownCommandData != null) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && volumeUpCommandData != null) {
                return true;
            }
            if (keyCode != KeyEvent.KEYCODE_UNKNOWN || event.getAction() != KeyEvent.ACTION_MULTIPLE)
                return false;
        }

        // Printable keys go as text, built from the event's Unicode character.
        char pressedKey = (char) event.getUnicodeChar();
        String keyString = String.valueOf(pressedKey);

        // For example, a released 'a' reaches default and is sent as the string "a", while a
        // released Enter is sent as a key code click.
        switch (keyCode) {
            case KeyEvent.KEYCODE_UNKNOWN:
                // A KEYCODE_UNKNOWN event with text sends that whole string instead of the single
                // character.
                if (event.getCharacters() != null && event.getCharacters().length() > 0) {
                    keyString = event.getCharacters();
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                // Back closes the active remote and consumes the event.
                app.showRemote(null);
                // Returning before the send below means Back is never forwarded to the remote
                // side.
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume keys are forwarded only while a command is set for them. Otherwise they
                // keep their normal system behaviour.
                if (volumeUpCommandData != null) {
                    Command keyboardCommand = new Command(volumeUpCommandData);
                    keyboardCommand.setPriority(Command.PRIORITY_HIGH);
                    // Unlike the keys below, the volume command goes out exactly as it was set,
                    // with no key code or text payload.
                    app.getNetwork().sendCommand(keyboardCommand, this);
                    return true;
                } else {
                    return false;
                }
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (volumeDownCommandData != null) {
                    Command keyboardCommand = new Command(volumeDownCommandData);
                    keyboardCommand.setPriority(Command.PRIORITY_HIGH);
                    app.getNetwork().sendCommand(keyboardCommand, this);
                    return true;
                } else {
                    return false;
                }
            case KeyEvent.KEYCODE_TAB:
                sendAsKeyCode = true;
                break;
            case KeyEvent.KEYCODE_SPACE:
                sendAsKeyCode = true;
                break;
            case KeyEvent.KEYCODE_ENTER:
                sendAsKeyCode = true;
                break;
            case KeyEvent.KEYCODE_DEL:
                sendAsKeyCode = true;
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
                sendAsKeyCode = true;
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                sendAsKeyCode = true;
                break;
            case KeyEvent.KEYCODE_ESCAPE:
                sendAsKeyCode = true;
                break;
            // Caps Lock is neither sent nor consumed, and the same holds for mute below.
            case KeyEvent.KEYCODE_CAPS_LOCK:
                return false;
            case KeyEvent.KEYCODE_MOVE_HOME:
                sendAsKeyCode = true;
                break;
            case KeyEvent.KEYCODE_MOVE_END:
                sendAsKeyCode = true;
                break;
            case KeyEvent.KEYCODE_INSERT:
                sendAsKeyCode = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return false;
            default:
                break;
        }

        // Relies on Android's F1 to F12 key codes being contiguous.
        if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) {
            sendAsKeyCode = true;
        }

        if (sendAsKeyCode) {
            sendKeyCodeClick(keyCode, app, this);
        } else {
            sendKeyString(keyString, app, this);
        }
        // Sent keys still return false, so the view also handles them normally.
        return false;
    }

    /**
     * Click, down and up commands differ only in the last id byte: cmd_action_click, cmd_action_down
     * and cmd_action_up. The payload is the key code as int bytes.
     */
    public static void sendKeyCodeClick(int keyCode, MobileApp app, CommandReceiver commandReceiver) {
        byte[] commandId = CommandsV3.buildCommand(CommandsV3.cmd_keyboard, CommandsV3.cmd_keyboard_keycode, CommandsV3.cmd_action_click);
        byte[] commandData = DataHelper.getBytesFromInt(keyCode);
        // The id and the payload are passed separately here, while the volume path passes a single
        // byte array.
        Command keyboardCommand = new Command(commandId, commandData);
        keyboardCommand.setPriority(Command.PRIORITY_HIGH);
        app.getNetwork().sendCommand(keyboardCommand, commandReceiver);
    }

    /**
     * Same as sendKeyCodeClick but with cmd_action_down, so a key can be held. sendKeyCodeUp sends
     * the release.
     */
    public static void sendKeyCodeDown(int keyCode, MobileApp app, CommandReceiver commandReceiver) {
        byte[] commandId = CommandsV3.buildCommand(CommandsV3.cmd_keyboard, CommandsV3.cmd_keyboard_keycode, CommandsV3.cmd_action_down);
        byte[] commandData = DataHelper.getBytesFromInt(keyCode);
        Command keyboardCommand = new Command(commandId, commandData);
        keyboardCommand.setPriority(Command.PRIORITY_HIGH);
        app.getNetwork().sendCommand(keyboardCommand, commandReceiver);
    }

    public static void sendKeyCodeUp(int keyCode, MobileApp app, CommandReceiver commandReceiver) {
        byte[] commandId = CommandsV3.buildCommand(CommandsV3.cmd_keyboard, CommandsV3.cmd_keyboard_keycode, CommandsV3.cmd_action_up);
        byte[] commandData = DataHelper.getBytesFromInt(keyCode);
        Command keyboardCommand = new Command(commandId, commandData);
        keyboardCommand.setPriority(Command.PRIORITY_HIGH);
        app.getNetwork().sendCommand(keyboardCommand, commandReceiver);
    }

    /**
     * Text is sent UTF-8 encoded under the shorter id (cmd_keyboard, cmd_keyboard_string).
     */
    public static void sendKeyString(String keyString, MobileApp app, CommandReceiver commandReceiver) {
        byte[] commandId = CommandsV3.buildCommand(CommandsV3.cmd_keyboard, CommandsV3.cmd_keyboard_string);
        byte[] commandData = DataHelper.encodeUTF8(keyString);
        Command keyboardCommand = new Command(commandId, commandData);
        keyboardCommand.setPriority(Command.PRIORITY_HIGH);
        app.getNetwork().sendCommand(keyboardCommand, commandReceiver);
    }

    @Override
    public boolean onCommandReceived(Command command) {
        // Returns false for every command, so this listener claims nothing it receives.
        return false;
    }

    @Override
    public void onCommandSent(Command command, Boolean commandSent) {
        // Delegates to the static form so that other receivers can share the same feedback rule
        // without an instance.
        commandSent(command, commandSent, app);
    }

    public static void commandSent(Command command, Boolean commandSent, MobileApp app) {
        // commandSent is a Boolean and is unboxed here, so null throws. False, meaning a failed
        // send, gives no feedback.
        if (commandSent) {
            // Byte 1 of the command data is read as the command type. Only keyboard, media and
            // request commands give haptic feedback, and any other type returns without it.
            int commandType = command.getData()[1];
            switch (commandType) {
                case CommandsV3.cmd_keyboard:
                    UiHelper.hapticFeedback(app);
                    return;
                case CommandsV2.cmd_media:
                    UiHelper.hapticFeedback(app);
                    return;
                case CommandsV2.cmd_request:
                    break;
                default:
                    return;
            }
            UiHelper.hapticFeedback(app);
        }
    }

    public void setVolumeDownCommandData(byte[] volumeDownCommandData) {
        // Null turns forwarding off again. The array itself is stored, not copied.
        this.volumeDownCommandData = volumeDownCommandData;
    }

    public void setVolumeUpCommandData(byte[] volumeUpCommandData) {
        this.volumeUpCommandData = volumeUpCommandData;
    }

}
