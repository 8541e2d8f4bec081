/*
 * Builds the app's in-memory state at startup and writes parts of it back on shutdown, sharing
 * that state through the MobileApp object and key-value preferences reached via DataHelper.
 * restoreSettings fills in the remote catalog, saved devices and session count, while
 * restoreDelayedSettings reads the last stored version code to choose a hint and restores the
 * command counters. saveSettings stores the device list, the current version code and the
 * counters. Because saveSettings overwrites the stored version code, restoreLastAppVersion only
 * detects a first install or an update if it runs before the next save.
 */
package com.selsator.remoteinput.helper;

import android.util.Log;

import com.selsator.remoteinput.MobileApp;
import com.selsator.remoteinput.R;
import com.selsator.remoteinput.device.Device;
import com.selsator.remoteinput.device.Devices;
import com.selsator.remoteinput.remote.Remote;
import com.selsator.remoteinput.remote.Remotes;

import java.util.ArrayList;

public class SettingsHelper {

    MobileApp app;
    DatabaseHelper database;

    public static final String PREF_LOW_SCREEN_QUALITY = "pref_low_screen_quality";
    public static final String PREF_LOW_UPDATE_FREQUENCY = "pref_low_update_frequency";
    public static final String PREF_LOW_HARDWARE_PERFORMANCE = "pref_low_hardware_performance";
    public static final String PREF_HAPTIC_FEEDBACK = "pref_haptic_feedback";

    public static final String KEY_SESSION_COUNT = "session_count";
    public static final String KEY_COMMANDS_SENT = "commands_sent";
    public static final String KEY_COMMANDS_RECEIVED = "commands_received";
    public static final String KEY_LAST_APP_VERSION = "last_app_version";

    /**
     * The database helper is built from app.getContextActivity(), so that context must already be
     * available when this object is created.
     */
    public SettingsHelper(MobileApp app){
        this.app = app;
        database = new DatabaseHelper(app.getContextActivity());
    }

    /**
     * Runs remotes, then devices, then the session count; each step replaces or updates state on
     * app independently of the others.
     */
    public void restoreSettings() {
        Log.d("rcc", "Restoring settings");

        restoreRemotes();
        restoreSavedDevices();
        restoreSessionCount();
    }

    public void restoreDelayedSettings() {
        Log.d("rcc", "Restoring delayed settings");
        restoreSavedPreferences();
    }

    /**
     * Rebuilds the full catalog on every call and replaces app's remotes. Premium and remove-ads
     * are handed to the upgrades object and not added to the list, while desktop, presenter and
     * media are listed but marked premium, locked and not included.
     */
    private void restoreRemotes() {
        Remotes remotes = new Remotes();

            Remote premium = new Remote();
            premium.setId(Remote.REMOTE_PREMIUM);
            premium.setName(app.getString(R.string.remote_premium));
            premium.setDescription(app.getString(R.string.remote_premium_desc));
            premium.setIcon(app.getResources().getDrawable(R.drawable.remote_premium));
            premium.setSku("pro");
            premium.setPremiumRemote(true);
            premium.setUnlocked(false);
            // Registered as an upgrade only, so it never appears among the listed remotes.
            app.getUpgrades().setPremiumUpgrade(premium);

            Remote removeAds = new Remote();
            removeAds.setId(Remote.REMOTE_REMOVE_ADS);
            removeAds.setName(app.getString(R.string.remote_remove_ads));
            removeAds.setDescription(app.getString(R.string.remote_remove_ads_desc));
            removeAds.setIcon(app.getResources().getDrawable(R.drawable.remote_remove_ads));
            removeAds.setSku("remove_ads");
            removeAds.setPremiumRemote(true);
            removeAds.setUnlocked(false);
            app.getUpgrades().setRemoveAdsUpgrade(removeAds);

            Remote mouse = new Remote();
            mouse.setId(Remote.REMOTE_MOUSE);
            mouse.setName(app.getString(R.string.remote_mouse));
            mouse.setDescription(app.getString(R.string.remote_mouse_desc));
            mouse.setIcon(app.getResources().getDrawable(R.drawable.remote_mouse));
            // No sku or premium flags are set here, so mouse, keyboard and shortcuts keep whatever
            // defaults Remote has.
            remotes.addRemote(mouse);

            Remote keyboard = new Remote();
            keyboard.setId(Remote.REMOTE_KEYBOARD);
            keyboard.setName(app.getString(R.string.remote_keyboard));
            keyboard.setDescription(app.getString(R.string.remote_keyboard_desc));
            keyboard.setIcon(app.getResources().getDrawable(R.drawable.remote_keyboard));
            remotes.addRemote(keyboard);

            Remote shortcuts = new Remote();
            shortcuts.setId(Remote.REMOTE_SHORTCUTS);
            shortcuts.setName(app.getString(R.string.remote_shortcuts));
            shortcuts.setDescription(app.getString(R.string.remote_shortcuts_desc));
            shortcuts.setIcon(app.getResources().getDrawable(R.drawable.remote_shortcuts));
            remotes.addRemote(shortcuts);

            Remote desktop = new Remote();
            desktop.setId(Remote.REMOTE_DESKTOP);
            desktop.setName(app.getString(R.string.remote_desktop));
            desktop.setDescription(app.getString(R.string.remote_desktop_desc));
            desktop.setIcon(app.getResources().getDrawable(R.drawable.remote_desktop));
            desktop.setSku("mouse");
            desktop.setPremiumRemote(true);
            desktop.setUnlocked(false);
            desktop.setIncluded(false);
            remotes.addRemote(desktop);

            Remote presenter = new Remote();
            presenter.setId(Remote.REMOTE_PRESENTER);
            presenter.setName(app.getString(R.string.remote_presenter));
            presenter.setDescription(app.getString(R.string.remote_presenter_desc));
            presenter.setIcon(app.getResources().getDrawable(R.drawable.remote_presenter));
            presenter.setSku("slideshow");
            presenter.setPremiumRemote(true);
            presenter.setUnlocked(false);
            presenter.setIncluded(false);
            remotes.addRemote(presenter);

            Remote media = new Remote();
            media.setId(Remote.REMOTE_MEDIA);
            media.setName(app.getString(R.string.remote_media));
            media.setDescription(app.getString(R.string.remote_media_desc));
            media.setIcon(app.getResources().getDrawable(R.drawable.remote_media));
            media.setSku("media");
            media.setPremiumRemote(true);
            media.setUnlocked(false);
            media.setIncluded(false);
            remotes.addRemote(media);

        app.setRemotes(remotes);
    }

    /**
     * The freshly constructed Devices is set on app even if loading throws, so this method never
     * leaves app without a Devices object.
     */
    private void restoreSavedDevices() {
        Log.d("rcc", "Restoring devices");
        Devices devices = new Devices();

        try {
            ArrayList<Device> deviceList;

            // load devices from database, if available
            deviceList = database.getAllDevices();
            devices.setDeviceList(deviceList);

        } catch (Exception e){
            Log.e("rcc", "Unable to restore devices");
            e.printStackTrace();
        }

        app.setDevices(devices);
    }

    private void restoreSavedPreferences() {
        restoreLastAppVersion();
        restoreStats();
    }

    private void restoreLastAppVersion() {
        // A default of 0 stands for no value under the current key, which triggers the fallback to
        // the older string-stored key below.
        int lastAppVersion = DataHelper.getPreference(KEY_LAST_APP_VERSION,0,app);
        if (lastAppVersion == 0){
            // read from old storage format
            String oldAppVersion = DataHelper.getPreference("versioncode", app);
            if(oldAppVersion != null){
                lastAppVersion = Integer.parseInt(oldAppVersion);
            }
        }

        // Worked cases: no value under either key gives 0 and the first-setup hint; a stored 45
        // gives the server-update hint; a stored 60 with current code 70 takes the last branch,
        // which does nothing.
        if (lastAppVersion == 0){
            // App was installed for the first time
            app.getHints().showHint(HintHelper.HINT_FIRST_SETUP);
        } else if (lastAppVersion < 50){
            // App was updated from a version code below 50
            app.getHints().showHint(HintHelper.HINT_SERVER_UPDATE_REQUIRED);
        } else if (lastAppVersion < DataHelper.getAppVersionCode(app)){
            // App was updated
        }
    }

    private void restoreSessionCount(){
        // The app receives the count before the increment, so with 3 stored the app sees 3 and 4
        // is written back, meaning the value counts earlier sessions.
        app.setSessionCount(DataHelper.getPreference(KEY_SESSION_COUNT, 0, app));
        DataHelper.setPreference(KEY_SESSION_COUNT, app.getSessionCount() + 1, app);
    }

    private void restoreStats() {
        try {
            // The 0L defaults select the long overload, matching the long counters written by
            // saveSettings.
            long sent = DataHelper.getPreference(KEY_COMMANDS_SENT, 0L, app);
            long received = DataHelper.getPreference(KEY_COMMANDS_RECEIVED, 0L, app);
            app.getNetwork().setCommandsSent(sent);
            app.getNetwork().setCommandsReceived(received);
        } catch (Exception ignored){};
    }

    public void saveSettings() {
        Log.d("rcc", "Saving settings");
        // Writing the current version code here is what restoreLastAppVersion compares against on
        // the next launch; counters are saved as their running totals, which already include the
        // values restored at startup.
        database.setDevices(app.getDevices().getDeviceList());
        DataHelper.setPreference(KEY_LAST_APP_VERSION, DataHelper.getAppVersionCode(app), app);
        DataHelper.setPreference(KEY_COMMANDS_SENT, app.getNetwork().getCommandsSent(), app);
        DataHelper.setPreference(KEY_COMMANDS_RECEIVED, app.getNetwork().getCommandsReceived(), app);
    }

}
