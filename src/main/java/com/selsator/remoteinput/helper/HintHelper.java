/*
 * Shows hint dialogs identified by the HINT_ constants, normally once each. A caller asks showHint
 * for an id, optionally gated on the app's session count. The helper looks up the title and
 * message with getHint, skips hints already marked seen in preferences, and builds the dialog on
 * the UI thread of the app's current activity. The seen flag is written only when the close button
 * is pressed, and the wifi and available-in-RCC hints are never marked seen, so they can appear
 * every time.
 */
package com.selsator.remoteinput.helper;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.selsator.remoteinput.MobileApp;
import com.selsator.remoteinput.R;

public class HintHelper {

	/**
	 * The ids double as preference key suffixes, so changing a value makes an already seen hint
	 * show again.
	 */
	public static final int HINT_SERVER_UPDATE_REQUIRED = 0;
	public static final int HINT_FIRST_SETUP = 1;
	public static final int HINT_MOUSE_MULTITOUCH = 2;
	public static final int HINT_MEDIA_VOLUME = 3;
	public static final int HINT_PRESENTER_VOLUME = 4;
	public static final int HINT_KEYBOARD_ADVANCED = 5;
	public static final int HINT_FREE_TRIAL = 6;
	public static final int HINT_REMOVE_ADS = 7;
	public static final int HINT_PIRATED = 8;
	public static final int HINT_FEEDBACK = 9;
	public static final int HINT_WIFI = 10;
	public static final int HINT_AVAILABLE_IN_RCC = 11;


	private MobileApp app;

	public HintHelper(MobileApp app) {
		this.app = app;

	}

	/**
	 * Shows the hint only once the app's session count reaches minimumSessionCount: with a minimum
	 * of 3, a count of 2 shows nothing and a count of 3 shows the hint.
	 */
	public void showHint(final int id, int minimumSessionCount) {
		if(app.getSessionCount() >= minimumSessionCount){
			showHint(id);
		}
	}

	/**
	 * Does nothing for a hint already seen or an id that getHint has no message for. Any exception
	 * is printed and dropped.
	 */
	public void showHint(final int id) {
		try {
			if (!hasSeenHint(id)) {

				String[] hint = getHint(id);
				final String title = hint[0];
				final String message = hint[1];

				if (message != null) {
					// The dialog must be built on the UI thread, so this also works when showHint
					// is called from a background thread.
					app.getContextActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(app.getContextActivity());
							builder.setMessage(message).setTitle(title);
							// Only this button marks the hint seen. Closing the dialog with back
							// or an outside touch skips this handler, so the hint stays unseen and
							// can show again.
							builder.setPositiveButton(R.string.hint_close_button, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Dont mark these hints as seen
									if(id != HintHelper.HINT_WIFI && id != HintHelper.HINT_AVAILABLE_IN_RCC) {
										setHasSeenHint(id, true);
									}
									dialog.dismiss();
									// After closing, the feedback hint calls showInStore and the
									// available-in-RCC hint calls getRemoteControlCollection on
									// the app's upgrades.
									switch (id) {
										case HINT_FEEDBACK:
											app.getUpgrades().showInStore();
											break;
										case HINT_AVAILABLE_IN_RCC:
											app.getUpgrades().getRemoteControlCollection();
											break;
										default:
											break;
									}
								}
							});
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					});
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns {title, message}. The title defaults to the generic hint title, and an unknown id
	 * leaves message null, which showHint treats as nothing to show.
	 */
	public String[] getHint(int id){
		String title = app.getString(R.string.hint_title);
		String message = null;
		switch (id) {
			case HINT_SERVER_UPDATE_REQUIRED:
				title = app.getString(R.string.update_server_required);
				message = app.getString(R.string.update_server_required_desc);
				break;
			case HINT_FIRST_SETUP:
				title = app.getString(R.string.help_first_start);
				message = app.getString(R.string.help_first_start_desc);
				break;
			case HINT_MOUSE_MULTITOUCH:
				message = app.getString(R.string.hint_mouse_multitouch);
				break;
			case HINT_MEDIA_VOLUME:
				message = app.getString(R.string.hint_media_volume_buttons);
				break;
			case HINT_PRESENTER_VOLUME:
				message = app.getString(R.string.hint_presenter_volume_buttons);
				break;
			case HINT_KEYBOARD_ADVANCED:
				message = app.getString(R.string.hint_keyboard_advanced);
				break;
			case HINT_FREE_TRIAL:
				message = app.getString(R.string.hint_free_trial);
				break;
			case HINT_REMOVE_ADS:
				message = app.getString(R.string.hint_remove_ads);
				break;
			case HINT_PIRATED:
				title = app.getString(R.string.upgrade_untrusted_source);
				message = app.getString(R.string.upgrade_untrusted_source_desc);
				break;
			case HINT_FEEDBACK:
				message = app.getString(R.string.hint_feedback);
				break;
			case HINT_WIFI:
				title = app.getString(R.string.hint_wifi_title);
				message = app.getString(R.string.hint_wifi_desc);
				break;
			case HINT_AVAILABLE_IN_RCC:
				title = app.getString(R.string.hint_available_in_rcc_title);
				message = app.getString(R.string.hint_available_in_rcc_desc);
				break;
			default:
				break;
		}

		String[] hint = new String[2];
		hint[0] = title;
		hint[1] = message;
		return hint;
	}

	/**
	 * Reads the boolean stored under pref_has_seen_hint followed by the id; it is false when never
	 * set.
	 */
	public boolean hasSeenHint(int id) {
		return DataHelper.getPreference(DataHelper.PREF_HAS_SEEN_HINT + id,
				false, app);
	}

	/**
	 * Writes that same key; passing false lets the hint show again.
	 */
	public void setHasSeenHint(int id, boolean hasSeenHint) {
		DataHelper.setPreference(DataHelper.PREF_HAS_SEEN_HINT + id,
				hasSeenHint, app);
	}

}
