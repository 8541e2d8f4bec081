/*
 * Loads and saves the app's persistent state: the fixed catalog of remotes and upgrade items, the
 * saved devices through DatabaseHelper, a session counter, command statistics and the last app
 * version. restoreSettings builds the catalog, loads the devices and bumps the session count.
 * restoreDelayedSettings later checks the stored version to choose a first-run or server-update
 * hint and puts the command counters back into the network object. saveSettings writes the
 * devices, the current version code and the counters back. The database is opened from the app's
 * current activity, so that activity must exist when this helper is created.
 */
package com.selsator.remotecontrolcollection.helper;

import android.util.Log;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.device.Device;
import com.selsator.remotecontrolcollection.device.Devices;
import com.selsator.remotecontrolcollection.remote.Remote;
import com.selsator.remotecontrolcollection.remote.Remotes;

import java.util.ArrayList;

public class SettingsHelper {

    public static final String KEY_SESSION_COUNT = "session_count";
    public static final String KEY_COMMANDS_SENT = "commands_sent";
    public static final String KEY_COMMANDS_RECEIVED = "commands_received";
    public static final String KEY_LAST_APP_VERSION = "last_app_version";
    public static final String PREF_LOW_UPDATE_FREQUENCY = "pref_low_update_frequency";
    public static final String PREF_LOW_HARDWARE_PERFORMANCE = "pref_low_hardware_performance";
    public static final String PREF_LOW_SCREEN_QUALITY = "pref_low_screen_quality";
    public static final String PREF_HAPTIC_FEEDBACK = "pref_haptic_feedback";

    MobileApp app;
    DatabaseHelper database;
    
    public SettingsHelper (MobileApp app) {
        this.app = app;
        // DatabaseHelper casts this to Activity, so the app's context activity must be set before
        // construction.
        database = new DatabaseHelper(app.getContextActivity());
    }
    
    public void restoreSettings(){
        Log.d("rcc", "Restoring settings");
        // restoreRemotes registers the upgrade items on app.getUpgrades(), so the upgrades object
        // must exist before this call.
        restoreRemotes();
        restoreSavedDevices();
        restoreSessionCount();
    }

    public void restoreDelayedSettings() {
        Log.d("rcc", "Restoring delayed settings");
        // This step can show dialogs through HintHelper, which posts them to the app's context
        // activity.
        restoreSavedPreferences();
    }

    private void restoreRemotes(){
        // The catalog is rebuilt from resources on every restore, with each paid item locked. Any
        // unlocked state must be applied elsewhere.
        Remotes remotes = new Remotes();

        // The premium and remove-ads items go to the upgrades object, not to the Remotes list.
        Remote premiumUpgrade = new Remote();
        premiumUpgrade.setId(Remote.REMOTE_PREMIUM);
        premiumUpgrade.setName(app.getString(R.string.remote_premium));
        premiumUpgrade.setDescription(app.getString(R.string.remote_premium_desc));
        premiumUpgrade.setIcon(app.getResources().getDrawable(R.drawable.remote_premium));
        premiumUpgrade.setSku("pro");
        premiumUpgrade.setPremiumRemote(true);
        premiumUpgrade.setUnlocked(false);
        app.getUpgrades().setPremiumUpgrade(premiumUpgrade);

        Remote removeAdsUpgrade = new Remote();
        removeAdsUpgrade.setId(10);
        removeAdsUpgrade.setName(app.getString(R.string.remote_remove_ads));
        removeAdsUpgrade.setDescription(app.getString(R.string.remote_remove_ads_desc));
        removeAdsUpgrade.setIcon(app.getResources().getDrawable(R.drawable.remote_remove_ads));
        removeAdsUpgrade.setSku("remove_ads");
        removeAdsUpgrade.setPremiumRemote(true);
        removeAdsUpgrade.setUnlocked(false);
        app.getUpgrades().setRemoveAdsUpgrade(removeAdsUpgrade);

        // Mouse, keyboard and shortcuts set no sku or premium flag, so they keep Remote's defaults
        // for those.
        Remote mouse = new Remote();
        mouse.setId(Remote.REMOTE_MOUSE);
        mouse.setName(app.getString(R.string.remote_mouse));
        mouse.setDescription(app.getString(R.string.remote_mouse_desc));
        mouse.setIcon(app.getResources().getDrawable(R.drawable.remote_mouse));
        remotes.addRemote(mouse);

        Remote keyboard = new Remote();
        keyboard.setId(Remote.REMOTE_KEYBOARD);
        keyboard.setName(app.getString(R.string.remote_keyboard));
        keyboard.setDescription(app.getString(R.string.remote_keyboard_desc));
        keyboard.setIcon(app.getResources().getDrawable(R.drawable.remote_keyboard));
        remotes.addRemote(keyboard);

        Remote desktop = new Remote();
        desktop.setId(Remote.REMOTE_DESKTOP);
        desktop.setName(app.getString(R.string.remote_desktop));
        desktop.setDescription(app.getString(R.string.remote_desktop_desc));
        desktop.setIcon(app.getResources().getDrawable(R.drawable.remote_desktop));
        desktop.setSku("mouse");
        desktop.setPremiumRemote(true);
        desktop.setUnlocked(false);
        desktop.setIncluded(true);
        remotes.addRemote(desktop);

        Remote presenter = new Remote();
        presenter.setId(Remote.REMOTE_PRESENTER);
        presenter.setName(app.getString(R.string.remote_presenter));
        presenter.setDescription(app.getString(R.string.remote_presenter_desc));
        presenter.setIcon(app.getResources().getDrawable(R.drawable.remote_presenter));
        presenter.setSku("slideshow");
        presenter.setPremiumRemote(true);
        presenter.setUnlocked(false);
        presenter.setIncluded(true);
        remotes.addRemote(presenter);

        Remote media = new Remote();
        media.setId(Remote.REMOTE_MEDIA);
        media.setName(app.getString(R.string.remote_media));
        media.setDescription(app.getString(R.string.remote_media_desc));
        media.setIcon(app.getResources().getDrawable(R.drawable.remote_media));
        media.setSku("media");
        media.setPremiumRemote(true);
        media.setUnlocked(false);
        media.setIncluded(true);
        remotes.addRemote(media);

        Remote shortcut = new Remote();
        shortcut.setId(Remote.REMOTE_SHORTCUTS);
        shortcut.setName(app.getString(R.string.remote_shortcuts));
        shortcut.setDescription(app.getString(R.string.remote_shortcuts_desc));
        shortcut.setIcon(app.getResources().getDrawable(R.drawable.remote_shortcuts));
        remotes.addRemote(shortcut);

        // This replaces any Remotes object the app held before.
        app.setRemotes(remotes);
    }
    
    private void restoreSavedDevices(){
        Log.d("rcc", "Restoring devices");
        Devices savedDevices = new Devices();
        // If loading fails, an empty Devices object is still set, so app.getDevices is not left
        // unset by this path.
        try {
            ArrayList<Device> deviceList = database.getAllDevices();
            savedDevices.setDeviceList(deviceList);
        } catch (Exception ex) {
            Log.e("rcc", "Unable to restore devices");
            ex.printStackTrace();
        }
        app.setDevices(savedDevices);
    }

    private void restoreSavedPreferences(){
        restoreLastAppVersion();
        restoreStats();
    }

    private void restoreLastAppVersion() {
        // A stored value of 0, or no stored value at all, means no known previous version.
        int lastAppVersionCode = DataHelper.getPreference(KEY_LAST_APP_VERSION, 0, app);

        // compatible with earlier versions
        if (lastAppVersionCode == 0) {
            String lastAppVersionName = DataHelper.getPreference("versioncode", app);
            if (lastAppVersionName != null) {
                // Falls back to the older string key. A non-numeric value makes parseInt throw
                // NumberFormatException, which is not caught here.
                lastAppVersionCode = Integer.parseInt(lastAppVersionName);
            }
        }

        // first time started app
        if (lastAppVersionCode == 0) {
            // Still 0 means neither key was found, which is treated as the first start.
            app.getHints().showHint(HintHelper.HINT_FIRST_SETUP);
        }

        // upgraded from an old version
        else if (lastAppVersionCode < 50) {
            // For example, a stored version of 42 shows the server-update hint, while 50 or more
            // falls through.
            app.getHints().showHint(HintHelper.HINT_SERVER_UPDATE_REQUIRED);
        }

        // updated
        else if (lastAppVersionCode < DataHelper.getAppVersionCode(app)) {

        }

    }

    private void restoreSessionCount() {
        // The stored count is read before it is incremented, so the app's count is the number of
        // earlier sessions. On first run the app gets 0 and the stored value becomes 1.
        app.setSessionCount(DataHelper.getPreference(KEY_SESSION_COUNT, 0, app));
        DataHelper.setPreference(KEY_SESSION_COUNT, app.getSessionCount()+1, app);
    }

    private void restoreStats() {
        try {
            // Missing counters default to 0. Any exception is swallowed, leaving the network
            // counters as they were.
            long commandsSent = DataHelper.getPreference(KEY_COMMANDS_SENT, 0L, app);
            long commandsReceived = DataHelper.getPreference(KEY_COMMANDS_RECEIVED, 0L, app);
            app.getNetwork().setCommandsSent(commandsSent);
            app.getNetwork().setCommandsReceived(commandsReceived);
        } catch (Exception ex) { }
    }
    
    public void saveSettings(){
        Log.d("rcc", "Saving settings");
        // The device table is fully replaced by the current list.
        database.setDevices(app.getDevices().getDeviceList());
        // The version is stored only here, so if saveSettings never runs, the next start still
        // sees version 0 and shows the first-setup hint again.
        DataHelper.setPreference(KEY_LAST_APP_VERSION, DataHelper.getAppVersionCode(app), app);
        DataHelper.setPreference(KEY_COMMANDS_SENT, app.getNetwork().getCommandsSent(), app);
        DataHelper.setPreference(KEY_COMMANDS_RECEIVED, app.getNetwork().getCommandsReceived(), app);
    }

}
