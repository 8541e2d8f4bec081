/*
 * Shows one-time help dialogs picked by integer id and remembers, in preferences through
 * DataHelper, which ones the user has closed. showHint checks the seen flag, gets the title and
 * message from getHint, and posts an AlertDialog to the UI thread of the app's current activity.
 * Pressing the close button marks the hint seen, except for the wifi and available-in-RCC hints,
 * which can appear again. For the feedback and available-in-RCC hints it also starts an upgrades
 * action. The overload taking a session count holds a hint back until the app has been started
 * often enough.
 */
package com.selsator.remotecontrolcollection.helper;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;

public class HintHelper {

    private MobileApp app;

    /**
     * Each id is also appended to a preference key, so changing a value loses the seen flag stored
     * under the old number.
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

    public HintHelper(MobileApp app) {
        this.app = app;
    }

    public void showHint(int hintId, int minimumSessionCount) {
        // For example, a minimum of 3 with a session count of 2 shows nothing, while a count of 3
        // or more goes on to the normal check.
        if (app.getSessionCount() >= minimumSessionCount) {
            showHint(hintId);
        }
    }

    public void showHint(final int id) {
        try {
            // A hint already marked seen returns at once, with no dialog.
            if (!hasSeenHint(id)) {
                String[] hint = getHint(id);
                final String title = hint[0];
                final String message = hint[1];
                // getHint leaves the message null for any id it does not handle, so unknown ids
                // show nothing.
                if (message != null) {
                    // The dialog is built and shown on the UI thread, so showHint can be called
                    // from any thread. An exception thrown inside the Runnable happens later and
                    // is not caught by the surrounding try.
                    app.getContextActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(app.getContextActivity());
                            builder.setMessage(message)
                                    .setTitle(title);
                            builder.setPositiveButton(R.string.hint_close_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The seen flag is set only when this button is pressed. A
                                    // dialog closed any other way, such as with back, shows again
                                    // next time.
                                    if (id != HINT_WIFI && id != HINT_AVAILABLE_IN_RCC) {
                                        setHasSeenHint(id, true);
                                    }
                                    dialog.dismiss();

                                    // The upgrades action runs after the dialog has been
                                    // dismissed.
                                    switch (id) {
                                        case HINT_FEEDBACK:
                                            app.getUpgrades().showInStore();
                                            break;
                                        case HINT_AVAILABLE_IN_RCC:
                                            app.getUpgrades().getRemoteControlCollection();
                                            break;
                                    }
                                }
                            });
                            final AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String[] getHint(int hintId) {

        // This default title stays for hints that set only a message.
        String title = app.getString(R.string.hint_title);
        String message = null;

        switch (hintId) {

            case HINT_FIRST_SETUP:
                title = app.getString(R.string.help_first_start);
                message = app.getString(R.string.help_first_start_desc);
                break;

            case HINT_SERVER_UPDATE_REQUIRED:
                title = app.getString(R.string.update_server_required);
                message = app.getString(R.string.update_server_required_desc);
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

            case HINT_FEEDBACK:
                message = app.getString(R.string.hint_feedback);
                break;

            case HINT_PIRATED:
                title = app.getString(R.string.upgrade_untrusted_source);
                message = app.getString(R.string.upgrade_untrusted_source_desc);
                break;

            case HINT_WIFI:
                title = app.getString(R.string.hint_wifi_title);
                message = app.getString(R.string.hint_wifi_desc);
                break;

            case HINT_AVAILABLE_IN_RCC:
                title = app.getString(R.string.hint_available_in_rcc_title);
                message = app.getString(R.string.hint_available_in_rcc_desc);
                break;
        }

        // Index 0 is the title and index 1 the message. The message is null when no case matched.
        return new String[]{title, message};
    }

    public boolean hasSeenHint(int hintId) {
        // The key is the prefix followed by the numeric id, for example the prefix plus "2" for
        // the multitouch hint. A hint never stored reads as not seen.
        return DataHelper.getPreference(DataHelper.PREF_HAS_SEEN_HINT + hintId, false, app);
    }

    public void setHasSeenHint(int hintId, boolean hasSeenHint) {
        DataHelper.setPreference(DataHelper.PREF_HAS_SEEN_HINT + hintId, hasSeenHint, app);
    }

}
