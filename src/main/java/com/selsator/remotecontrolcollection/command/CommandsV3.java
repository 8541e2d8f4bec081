/*
 * Defines the newer binary command format: arrays start with marker 127 (Byte.MAX_VALUE), followed
 * by a category, a sub-command and any payload. Command and CommandDetection build their headers
 * here, for the reachability probe and for keyboard text.
 */
package com.selsator.remotecontrolcollection.command;

public class CommandsV3 {

    // CommandsV3 general overview:
    // Each command consists of multiple parts. In general the order is [cmd_command|actionId|actionOptions]
    // where 127 means that the byte array is a command.
    // For Example: [127, 21, 0] means: 127 = command, 21 = keyboard, 0 = unicode
    //

    public static final byte cmd_command = 127;
    /**
     * A separate marker value; buildCommand always writes cmd_command, so it never produces this
     * one.
     */
    public static final byte cmd_wear_command = 125;

    /**
     * Category ids fill the second byte. The groups below are third-byte values within a category,
     * so equal numbers in different groups do not clash.
     */
    public static final byte cmd_connection = 10;
    public static final byte cmd_mouse = 20;
    public static final byte cmd_keyboard = 21;
    public static final byte cmd_presenter = 22;
    public static final byte cmd_speech = 22;

    public static final byte cmd_get = 19;
    public static final byte cmd_open = 18;
    public static final byte cmd_set = 17;

    public static final byte cmd_connection_reachable = 0;
    public static final byte cmd_connection_protected = 1;
    public static final byte cmd_connection_connect = 2;
    public static final byte cmd_connection_disconnect = 3;

    public static final byte cmd_mouse_pointers = 1;
    public static final byte cmd_mouse_pad_action = 2;
    public static final byte cmd_mouse_left_action = 3;
    public static final byte cmd_mouse_right_action = 4;

    public static final byte cmd_mouse_pointers_absolute = 0;
    public static final byte cmd_mouse_pointers_absolute_presenter = 5;

    /**
     * These are third-byte values after cmd_keyboard. The speech fallback uses
     * cmd_keyboard_string, which gives the header [127, 21, 1] before the UTF-8 text.
     */
    public static final byte cmd_keyboard_unicode = 0;
    public static final byte cmd_keyboard_string = 1;
    public static final byte cmd_keyboard_keycode = 2;

    public static final byte cmd_action_up = 0;
    public static final byte cmd_action_down = 1;
    public static final byte cmd_action_click = 2;
    public static final byte cmd_action_process = 3;

    public static final byte cmd_speech_text = 0;

    public static final byte cmd_set_pin = 0;
    public static final byte cmd_set_app_version = 1;
    public static final byte cmd_set_app_name = 2;
    public static final byte cmd_set_os_version = 3;
    public static final byte cmd_set_device_name = 5;

    public static final byte cmd_get_os_name = 4;
    public static final byte cmd_get_screenshot = 5;
    public static final byte cmd_get_api_version = 6;
    public static final byte cmd_get_screenshots = 7;
    public static final byte cmd_get_server_version = 1;
    public static final byte cmd_get_server_name = 2;

    /**
     * Same layout as the V2 builder but with 127 in front, e.g. (cmd_connection,
     * cmd_connection_reachable) gives [127, 10, 0]. Any payload is appended separately, as
     * Command(header, data) does.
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
