package com.selsator.remotecontrolcollection.command;

/**
 * Version 3 byte constants. The first byte is 127 instead of V2's -128, so the two framings differ
 * from the first byte on.
 */
public class CommandsV3 {

    // CommandsV3 general overview:
    // Each command consists of multiple parts. In general the order is [cmd_command|actionId|actionOptions]
    // where 127 means that the byte array is a command.
    // For Example: [127, 21, 0] means: 127 = command, 21 = keyboard, 0 = unicode
    //

    public static final byte cmd_command = (byte) 127;
    /**
     * A separate first-byte value; buildCommand never writes it.
     */
    public static final byte cmd_wear_command = (byte) 125;

    public static final byte cmd_connection = (byte) 10;
    public static final byte cmd_mouse = (byte) 20;
    public static final byte cmd_keyboard = (byte) 21;
    public static final byte cmd_presenter = (byte) 22;
    public static final byte cmd_speech = (byte) 22;

    public static final byte cmd_get = (byte) 19;
    public static final byte cmd_open = (byte) 18;
    public static final byte cmd_set = (byte) 17;

    /**
     * Sub-action codes only mean something after their category byte, so each group reuses 0, 1, 2
     * and so on.
     */
    public static final byte cmd_connection_reachable = (byte) 0;
    public static final byte cmd_connection_protected = (byte) 1;
    public static final byte cmd_connection_connect = (byte) 2;
    public static final byte cmd_connection_disconnect = (byte) 3;

    public static final byte cmd_mouse_pointers = (byte) 1;
    public static final byte cmd_mouse_pad_action = (byte) 2;
    public static final byte cmd_mouse_left_action = (byte) 3;
    public static final byte cmd_mouse_right_action = (byte) 4;

    public static final byte cmd_mouse_pointers_absolute = (byte) 0;
    public static final byte cmd_mouse_pointers_absolute_presenter = (byte) 5;

    public static final byte cmd_keyboard_unicode = (byte) 0;
    public static final byte cmd_keyboard_string = (byte) 1;
    public static final byte cmd_keyboard_keycode = (byte) 2;

    public static final byte cmd_action_up = (byte) 0;
    public static final byte cmd_action_down = (byte) 1;
    public static final byte cmd_action_click = (byte) 2;
    public static final byte cmd_action_process = (byte) 3;

    public static final byte cmd_speech_text = (byte) 0;

    public static final byte cmd_set_pin = (byte) 0;
    public static final byte cmd_set_app_version = (byte) 1;
    public static final byte cmd_set_app_name = (byte) 2;
    public static final byte cmd_set_os_version = (byte) 3;
    public static final byte cmd_set_device_name = (byte) 5;

    /**
     * Get codes share values with set codes (cmd_get_screenshot and cmd_set_device_name are both
     * 5); they are distinct only when read after cmd_get or cmd_set.
     */
    public static final byte cmd_get_os_name = (byte) 4;
    public static final byte cmd_get_screenshot = (byte) 5;
    public static final byte cmd_get_api_version = (byte) 6;
    public static final byte cmd_get_screenshots = (byte) 7;
    public static final byte cmd_get_server_version = (byte) 1;
    public static final byte cmd_get_server_name = (byte) 2;

    /**
     * Prepends 127: buildCommand(cmd_connection, cmd_connection_reachable) gives [127, 10, 0], the
     * reachability header used by Command. No arguments gives [127].
     */
    public static byte[] buildCommand(byte... commandArray) {
        byte[] newArray = new byte[commandArray.length + 1];
        newArray[0] = cmd_command;
        for (int i = 0; i < commandArray.length; i++) {
            newArray[i + 1] = commandArray[i];
        }
        return newArray;
    }

}
