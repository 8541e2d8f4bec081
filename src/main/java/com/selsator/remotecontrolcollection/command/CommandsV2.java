package com.selsator.remotecontrolcollection.command;

/**
 * Version 2 byte constants. Framed commands are [-128, category, action].
 */
public class CommandsV2 {

    // CommandsV2 general overview:
    // Each command consists of multiple parts. In general the order is [cmd_command|actionId|actionOptions]
    // where -128 means that the byte array is a command.
    // For Example: [-128, 21, 0] means: -128 = command, 21 = mouse, 0 = mouse down
    //

    // Command identifiers (see above)
    public static final byte cmd_command = (byte) -128;
    /**
     * Category ids, sent as the second byte right after cmd_command.
     */
    public static final byte cmd_control = (byte) 14;
    public static final byte cmd_connect = (byte) 10;
    public static final byte cmd_disconnect = (byte) 11;

    public static final byte cmd_media = (byte) 20;
    public static final byte cmd_mouse = (byte) 21;
    public static final byte cmd_pointer = (byte) 22;
    public static final byte cmd_slideshow = (byte) 23;
    public static final byte cmd_motion = (byte) 24;
    public static final byte cmd_keyboard = (byte) 25;
    public static final byte cmd_scroll = (byte) 26;
    public static final byte cmd_request = (byte) 27;
    public static final byte cmd_laser = (byte) 28;
    public static final byte cmd_custom = (byte) 29;

    // Slideshow commands
    public static final byte cmd_pause = (byte) 12;
    public static final byte cmd_resume = (byte) 13;

    // Pointer commands
    public static final byte cmd_pointer_start = (byte) 0;
    public static final byte cmd_pointer_end = (byte) 1;
    public static final byte cmd_pointer_move = (byte) 2;
    public static final byte cmd_pointer_calibrate = (byte) 3;

    // Mouse commands
    public static final byte cmd_mouse_down = (byte) 0;
    public static final byte cmd_mouse_up = (byte) 1;
    public static final byte cmd_mouse_down_2 = (byte) 2;
    public static final byte cmd_mouse_up_2 = (byte) 3;
    public static final byte cmd_mouse_move = (byte) 4;
    public static final byte cmd_mouse_left_down = (byte) 5;
    public static final byte cmd_mouse_left_up = (byte) 6;
    public static final byte cmd_mouse_right_down = (byte) 7;
    public static final byte cmd_mouse_right_up = (byte) 8;
    public static final byte cmd_mouse_scroll = (byte) 9;
    public static final byte cmd_mouse_set = (byte) 10;
    public static final byte cmd_mouse_left_click = (byte) 11;
    public static final byte cmd_mouse_right_click = (byte) 12;

    // Media commands
    public static final byte[] cmd_media_play = {cmd_command, cmd_media, 0};
    public static final byte[] cmd_media_stop = {cmd_command, cmd_media, 1};
    public static final byte[] cmd_media_prev = {cmd_command, cmd_media, 2};
    public static final byte[] cmd_media_next = {cmd_command, cmd_media, 3};
    public static final byte[] cmd_media_volup = {cmd_command, cmd_media, 4};
    public static final byte[] cmd_media_voldown = {cmd_command, cmd_media, 5};
    public static final byte[] cmd_media_mute = {cmd_command, cmd_media, 6};
    public static final byte[] cmd_media_launch = {cmd_command, cmd_media, 7};

    // Request commands
    public static final byte[] cmd_request_screen = {cmd_command, cmd_request, 0};
    public static final byte[] cmd_request_screen_full = {cmd_command, cmd_request, 1};
    public static final byte[] cmd_request_screen_next = {cmd_command, cmd_request, 2};
    public static final byte[] cmd_request_connect = {cmd_command, cmd_request, 3};
    public static final byte[] cmd_request_pin = {cmd_command, cmd_request, 4};
    public static final byte[] cmd_request_rejected = {cmd_command, cmd_request, 5};
    public static final byte[] cmd_request_accepted = {cmd_command, cmd_request, 6};

    // Other fixed commands
    public static final String cmd_google_string = "[cmd_google]";
    public static final String cmd_keyboard_string = "[cmd_keyboard]";
    public static final String cmd_slideshow_string = "[cmd_slide]";
    public static final String cmd_broadcast_string = "[cmd_broadcast]";
    public static final String cmd_scroll_string = "[cmd_scroll]";
    public static final String cmd_shortcut_string = "[cmd_short]";
    public static final String cmd_process_string = "[cmd_process]";

    // User info commands
    public static final String cmd_info_device_name = "[cmd_15]";
    public static final String cmd_info_device_osversion = "[cmd_16]";
    public static final String cmd_info_app_name = "[cmd_17]";
    public static final String cmd_info_app_version = "[cmd_18]";
    public static final String cmd_info_app_mode = "[cmd_19]";

    /**
     * Prepends -128: buildCommand(cmd_media, (byte) 4) gives [-128, 20, 4], the same bytes as
     * cmd_media_volup. No arguments gives [-128].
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
