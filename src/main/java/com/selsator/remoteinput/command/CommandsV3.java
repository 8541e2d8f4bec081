/*
 * Byte constants for the newer command protocol: a header byte 0x7F, then a category byte, then
 * sub-command bytes for that category. buildCommand puts cmd_command in front of the given bytes.
 * For example, buildCommand(cmd_connection, cmd_connection_reachable) yields {0x7F, 0x0A, 0x00},
 * the header of Command's reachable check.
 */
package com.selsator.remoteinput.command;

public class CommandsV3 {

	/**
	 * cmd_presenter and cmd_speech share the value 0x16.
	 */
	public static final byte cmd_command = 0x7F,
			cmd_mouse = 0x14,
			cmd_keyboard = 0x15,
			cmd_presenter = 0x16,
			cmd_speech = 0x16,
			cmd_get = 0x13,
			cmd_set = 0x11,
			cmd_open = 0x12,
			cmd_connection = 0x0A;

	/**
	 * 0x7D is a header value distinct from cmd_command; buildCommand never emits it.
	 */
	public static final byte cmd_wear_command = 0x7D;

	public static final byte cmd_mouse_pointers = 0x01,
			cmd_mouse_pad_action = 0x02,
			cmd_mouse_left_action = 0x03,
			cmd_mouse_right_action = 0x04;

	public static final byte cmd_mouse_pointers_absolute = 0x00,
			cmd_mouse_pointers_absolute_presenter = 0x05;

	public static final byte cmd_action_up = 0x00,
			cmd_action_down = 0x01,
			cmd_action_click = 0x02,
			cmd_action_process = 0x03;

	public static final byte cmd_keyboard_unicode = 0x00,
			cmd_keyboard_string = 0x01,
			cmd_keyboard_keycode = 0x02;

	public static final byte cmd_get_server_version = 0x01,
			cmd_get_server_name = 0x02,
			cmd_get_os_name = 0x04,
			cmd_get_screenshot = 0x05,
			cmd_get_api_version = 0x06,
			cmd_get_screenshots = 0x07;

	public static final byte cmd_set_pin = 0x00,
			cmd_set_app_version = 0x01,
			cmd_set_app_name = 0x02,
			cmd_set_os_version = 0x03,
			cmd_set_device_name = 0x05;

	public static final byte cmd_connection_reachable = 0x00,
			cmd_connection_protected = 0x01,
			cmd_connection_connect = 0x02,
			cmd_connection_disconnect = 0x03;

	public static final byte cmd_speech_text = 0x00;

	/**
	 * With no arguments, this returns a one-element array holding only the header byte.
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
