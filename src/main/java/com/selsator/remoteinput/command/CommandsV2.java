/*
 * Byte constants for an older command protocol, plus ready-made three-byte sequences and bracketed
 * string markers. Each fixed sequence starts with cmd_command (-0x80), then a category byte such
 * as cmd_media or cmd_request, then an action byte. buildCommand produces the same layout by
 * putting cmd_command in front of any action bytes. Several single-byte values repeat across
 * groups, so a byte's meaning depends on where it appears.
 */
package com.selsator.remoteinput.command;

public class CommandsV2 {

	/**
	 * cmd_mouse_right_click and cmd_pause are both 0x0C, and cmd_mouse_set and cmd_connect are
	 * both 0x0A.
	 */
	public static final byte cmd_custom = 0x1D,
			cmd_mouse = 0x15,
			cmd_mouse_up = 0x01,
			cmd_mouse_up_2 = 0x03,
			cmd_mouse_down = 0x00,
			cmd_mouse_down_2 = 0x02,
			cmd_mouse_move = 0x04,
			cmd_mouse_scroll = 0x09,
			cmd_mouse_left_click = 0x0B,
			cmd_mouse_right_click = 0x0C,
			cmd_mouse_left_down = 0x05,
			cmd_mouse_left_up = 0x06,
			cmd_mouse_right_down = 0x07,
			cmd_mouse_right_up = 0x08,
			cmd_mouse_set = 0x0A,

			cmd_pause = 0x0C,
			cmd_resume = 0x0D,
			cmd_media = 0x14,
			cmd_request = 0x1B;

	/**
	 * The second byte, 0x14, equals cmd_media. CommandDetection sends play for pause speech, and
	 * also uses prev, next, volup, voldown and mute.
	 */
	public static final byte[] cmd_media_play = {-0x80, 0x14, 0x00},
			cmd_media_stop = {-0x80, 0x14, 0x01},
			cmd_media_prev = {-0x80, 0x14, 0x02},
			cmd_media_next = {-0x80, 0x14, 0x03},
			cmd_media_volup = {-0x80, 0x14, 0x04},
			cmd_media_voldown = {-0x80, 0x14, 0x05},
			cmd_media_mute = {-0x80, 0x14, 0x06},
			cmd_media_launch = {-0x80, 0x14, 0x07};

	/**
	 * The second byte, 0x1B, equals cmd_request, and the third byte selects the request.
	 */
	public static final byte[] cmd_request_screen = {-0x80, 0x1B, 0x00},
			cmd_request_screen_full = {-0x80, 0x1B, 0x01},
			cmd_request_screen_next = {-0x80, 0x1B, 0x02},
			cmd_request_connect = {-0x80, 0x1B, 0x03},
			cmd_request_pin = {-0x80, 0x1B, 0x04},
			cmd_request_rejected = {-0x80, 0x1B, 0x05},
			cmd_request_accepted = {-0x80, 0x1B, 0x06};

	public static final String cmd_broadcast_string = "[cmd_broadcast]",
			cmd_scroll_string = "[cmd_scroll]",
			cmd_slideshow_string = "[cmd_slide]",
			cmd_shortcut_string = "[cmd_short]",
			cmd_google_string = "[cmd_google]",
			cmd_keyboard_string = "[cmd_keyboard]",
			cmd_process_string = "[cmd_process]";

	public static final byte cmd_connect = 0x0A,
			cmd_disconnect = 0x0B,
			cmd_keyboard = 0x19,
			cmd_control = 0x0E;

	public static final String cmd_info_app_name = "[cmd_17]",
			cmd_info_app_version = "[cmd_18]",
			cmd_info_app_mode = "[cmd_19]",
			cmd_info_device_name = "[cmd_15]",
			cmd_info_device_osversion = "[cmd_16]";

    public static final byte cmd_command = -0x80,
			cmd_motion = 0x18,
			cmd_slideshow = 0x17,
			cmd_pointer = 0x16,
			cmd_laser = 0x1C,
			cmd_scroll = 0x1A;

	public static final byte cmd_pointer_start = 0x00,
			cmd_pointer_end = 0x01,
			cmd_pointer_move = 0x02,
			cmd_pointer_calibrate = 0x03;

	/**
	 * For example, buildCommand(cmd_media, (byte) 0x03) returns {-0x80, 0x14, 0x03}, which is
	 * identical to cmd_media_next.
	 */
	public static byte[] buildCommand(byte... action){
		byte[] command = new byte[action.length + 1];
		command[0] = cmd_command;
		for (int i = 0; i < action.length; i++){
			command[i+1] = action[i];
		}
		return command;
	}

}
