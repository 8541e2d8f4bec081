/*
 * Defines the older binary command format: arrays start with the marker byte -128 (0x80 unsigned),
 * followed by an action id and an option byte. Text tags cover the commands sent as strings. The
 * media and request arrays are ready-made payloads; other commands are assembled with
 * buildCommand, which prepends the marker.
 */
package com.selsator.remotecontrolcollection.command;

public class CommandsV2 {

    // CommandsV2 general overview:
    // Each command consists of multiple parts. In general the order is [cmd_command|actionId|actionOptions]
    // where -128 means that the byte array is a command.
    // For Example: [-128, 21, 0] means: -128 = command, 21 = mouse, 0 = mouse down
    //

    // Command identifiers (see above)
    public static final byte cmd_command = -128;
    /**
     * Action ids fill the second byte. Option values in the groups below only have meaning
     * together with their action id, which is why the mouse and pointer options can both start at
     * 0.
     */
    public static final byte cmd_control = 14;
    public static final byte cmd_connect = 10;
    public static final byte cmd_disconnect = 11;

    public static final byte cmd_media = 20;
    public static final byte cmd_mouse = 21;
    public static final byte cmd_pointer = 22;
    public static final byte cmd_slideshow = 23;
    public static final byte cmd_motion = 24;
    public static final byte cmd_keyboard = 25;
    public static final byte cmd_scroll = 26;
    public static final byte cmd_request = 27;
    public static final byte cmd_laser = 28;
    public static final byte cmd_custom = 29;

    // Slideshow commands
    public static final byte cmd_pause = 12;
    public static final byte cmd_resume = 13;

    // Pointer commands
    public static final byte cmd_pointer_start = 0;
    public static final byte cmd_pointer_end = 1;
    public static final byte cmd_pointer_move = 2;
    public static final byte cmd_pointer_calibrate = 3;

    // Mouse commands
    public static final byte cmd_mouse_down = 0;
    /**
     * These go in the third byte after cmd_mouse, e.g. buildCommand(cmd_mouse,
     * cmd_mouse_left_click) gives [-128, 21, 11].
     */
    public static final byte cmd_mouse_up = 1;
    public static final byte cmd_mouse_down_2 = 2;
    public static final byte cmd_mouse_up_2 = 3;
    public static final byte cmd_mouse_move = 4;
    public static final byte cmd_mouse_left_down = 5;
    public static final byte cmd_mouse_left_up = 6;
    public static final byte cmd_mouse_right_down = 7;
    public static final byte cmd_mouse_right_up = 8;
    public static final byte cmd_mouse_scroll = 9;
    public static final byte cmd_mouse_set = 10;
    public static final byte cmd_mouse_left_click = 11;
    public static final byte cmd_mouse_right_click = 12;

    // Media commands
    public static final byte[] cmd_media_play = {cmd_command, cmd_media, 0};
    /**
     * These media arrays are fixed three-byte payloads: the marker, cmd_media (20), then an option
     * from 0 to 7. CommandDetection takes next, previous, play and the three volume entries from
     * here.
     */
    public static final byte[] cmd_media_stop = {cmd_command, cmd_media, 1};
    public static final byte[] cmd_media_prev = {cmd_command, cmd_media, 2};
    public static final byte[] cmd_media_next = {cmd_command, cmd_media, 3};
    public static final byte[] cmd_media_volup = {cmd_command, cmd_media, 4};
    public static final byte[] cmd_media_voldown = {cmd_command, cmd_media, 5};
    public static final byte[] cmd_media_mute = {cmd_command, cmd_media, 6};
    public static final byte[] cmd_media_launch = {cmd_command, cmd_media, 7};

    // Request commands
    public static final byte[] cmd_request_screen = {cmd_command, cmd_request, 0};
    /**
     * These request arrays use the same three-byte layout, with cmd_request (27) as the action id
     * and options 0 to 6.
     */
    public static final byte[] cmd_request_screen_full = {cmd_command, cmd_request, 1};
    public static final byte[] cmd_request_screen_next = {cmd_command, cmd_request, 2};
    public static final byte[] cmd_request_connect = {cmd_command, cmd_request, 3};
    public static final byte[] cmd_request_pin = {cmd_command, cmd_request, 4};
    public static final byte[] cmd_request_rejected = {cmd_command, cmd_request, 5};
    public static final byte[] cmd_request_accepted = {cmd_command, cmd_request, 6};

    // Other fixed commands
    public static final String cmd_google_string = "[cmd_google]";
    /**
     * These bracketed tags are plain strings rather than byte arrays, so buildCommand does not
     * produce them.
     */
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
     * Allocates one more byte than it is given and copies the arguments after the -128 marker. No
     * arguments yield [-128], and n arguments give n + 1 bytes. A new array is returned on every
     * call.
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
