/*
 * Holds the app-wide state for the remote control client. Once an activity passes itself to
 * initialize, it builds the helper, network and device-detection objects and exposes them through
 * getters and setters. It also receives commands from the network layer and routes connection and
 * get commands to callbacks on the device whose IP matches the command source. showRemote swaps
 * the inner remote fragment inside the main activity and starts app indexing for the chosen
 * remote. initialize must run before the lifecycle forwards or showRemote are used, because they
 * use the helpers it creates and cast the stored activity to MainActivity.
 */
package com.selsator.remotecontrolcollection;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandDetection;
import com.selsator.remotecontrolcollection.command.CommandReceiver;
import com.selsator.remotecontrolcollection.command.CommandsV3;
import com.selsator.remotecontrolcollection.device.DeviceDetection;
import com.selsator.remotecontrolcollection.device.Devices;
import com.selsator.remotecontrolcollection.helper.AdsHelper;
import com.selsator.remotecontrolcollection.helper.AnalyticsHelper;
import com.selsator.remotecontrolcollection.helper.HintHelper;
import com.selsator.remotecontrolcollection.helper.SettingsHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;
import com.selsator.remotecontrolcollection.helper.UpgradeHelper;
import com.selsator.remotecontrolcollection.network.NetworkHelper;
import com.selsator.remotecontrolcollection.remote.FragmentDesktop;
import com.selsator.remotecontrolcollection.remote.FragmentKeyboard;
import com.selsator.remotecontrolcollection.remote.FragmentKeyboardAdvanced;
import com.selsator.remotecontrolcollection.remote.FragmentMedia;
import com.selsator.remotecontrolcollection.remote.FragmentMouse;
import com.selsator.remotecontrolcollection.remote.FragmentPresenter;
import com.selsator.remotecontrolcollection.remote.FragmentRemotes;
import com.selsator.remotecontrolcollection.remote.FragmentRemotesOverview;
import com.selsator.remotecontrolcollection.remote.Remote;
import com.selsator.remotecontrolcollection.remote.Remotes;

/**
 * Acts as the Application object and as a CommandReceiver, which initializeNetwork registers with
 * the network helper.
 */
public class MobileApp extends Application implements CommandReceiver {

    public static final String PACKAGE_RCC = "com.selsator.remotecontrolcollection";
    public static final String PACKAGE_RCC_PRO = "com.selsator.remotecontrolcollectionpro";

    public static final int REQUIRED_SERVER_VERSION = 20;

    public static final String TAG = "rcc";

    /**
     * The first two messages are sent to the wearable by showWearNotification and onStop.
     */
    public static final String MESSAGE_SHOW_NOTIFICATION = "<show notification>";
    public static final String MESSAGE_APP_CLOSING = "<app closing>";
    public static final String MESSAGE_SET_SERVER_NAME = "<server name>";

    public static final String EXTRA_VOICE_REPLY = "extra_voice_reply";

    /**
     * The activity passed to initialize. showRemote, sendMessageToWear and the indexing methods
     * cast it to MainActivity, so it must be that type when they run.
     */
    private Activity contextActivity;
    /**
     * The action currently reported to app indexing, or null when none is active.
     */
    private Action currentlyIndexedAction;

    /**
     * Becomes true only when every synchronous init step returns without throwing. The background
     * part started by initializeAsync may still be running at that point.
     */
    public boolean isInitialized = false;

    private Devices devices;
    private Remotes remotes;

    private SettingsHelper settings;
    private UpgradeHelper upgrades;
    private AnalyticsHelper analytics;
    private AdsHelper ads;
    private UiHelper ui;
    private HintHelper hints;

    private NetworkHelper network;
    private DeviceDetection deviceDetection;
    private CommandDetection commandDetection;

    /**
     * Set true in onCreate and onResume, and false in onPause, onStop and onTerminate.
     */
    private boolean isVisible = false;

    private int sessionCount = 0;

    /**
     * Runs helpers, network, services and then the background thread, in that order. An exception
     * in one of the first three steps skips the later steps and leaves isInitialized false. Fields
     * already built before the failure stay assigned.
     */
    public void initialize(Activity activity) {
        Log.d(TAG, "Initializing app");

        contextActivity = activity;

        try {

            initializeHelpers();
            initializeNetwork();
            initializeServices();
            initializeAsync();

            Log.d(TAG, "Initialization done");
            isInitialized = true;

        } catch (Exception ex) {
            Log.e(TAG, "Error during initialization!");
            ex.printStackTrace();

            isInitialized = false;
        }

    }

    private void initializeHelpers() throws Exception {
        Log.d(TAG, "Initializing helpers");

        analytics = new AnalyticsHelper(this);
        upgrades = new UpgradeHelper(this);

        settings = new SettingsHelper(this);
        // Settings are restored right after the helper exists, before the UI, ads and hint helpers
        // are created.
        settings.restoreSettings();

        ui = new UiHelper(this);
        ads = new AdsHelper(this);

        hints = new HintHelper(this);

        // Runs last among the helper steps, once every helper field has been assigned.
        upgrades.validateInstallationSource();

    }

    private void initializeNetwork() throws Exception {
        Log.d(TAG, "Initializing network");

        network = new NetworkHelper(this);
        network.initialize();
        // Without this registration, onCommandReceived would never see incoming commands.
        network.addCommandReceiver(this);

    }

    private void initializeServices() throws Exception {
        Log.d(TAG, "Initializing services");

        deviceDetection = new DeviceDetection(this);
        // Scanning starts here. onResume calls startScanning again and onStop stops it.
        deviceDetection.startScanning();

    }

    /**
     * Each call starts a new thread. commandDetection stays null until that thread assigns it, so
     * getCommandDetection can return null right after initialize returns. The thread uses upgrades
     * and settings, which initializeHelpers must already have created.
     */
    public void initializeAsync() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Log.d(TAG, "Initializing asynchronously");

                upgrades.restoreUnlockCodes();
                upgrades.checkForJames();

                settings.restoreDelayedSettings();

                commandDetection = new CommandDetection(MobileApp.this);

                Log.d(TAG, "Asynchronously initialization done");
            }
        };
        thread.start();
    }

    /**
     * Returns true only when a sub-handler reports the command as handled. Unknown types give
     * false, and so does any exception, such as data too short to index. Example: data whose
     * second byte equals cmd_get goes to handleGetCommand.
     */
    @Override
    public boolean onCommandReceived(Command command) {
        try {
            // Second byte identifies the command type
            switch (command.getData()[1]) {
                case CommandsV3.cmd_connection:
                    return handleConnectionCommand(command);
                case CommandsV3.cmd_get:
                    return handleGetCommand(command);
                default:
                    Log.d(TAG, "App received unhandled command");
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public void onCommandSent(Command command, Boolean didCommandSucceed) {
        // Only failed sends are logged. Successful ones are ignored.
        if (!didCommandSucceed) {
            Log.d(TAG, "Command not sent: " + command.getDataAsString());
        }
    }

    /**
     * The third byte selects the connection sub-command; only cmd_connection_protected (a PIN
     * request from the sending device) is handled, and any other value returns false.
     */
    public boolean handleConnectionCommand(Command command) {
        boolean handled = true;
        switch (command.getData()[2]) {
            case CommandsV3.cmd_connection_protected:
                // The device is looked up twice by source IP. When no device matches, the request
                // is dropped but still counted as handled.
                if (getDevices().getDeviceByIP(command.getSource()) != null) {
                    getDevices().getDeviceByIP(command.getSource()).onPinRequested(this);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * The third byte selects what is being reported; for cmd_get_server_version the fourth byte is
     * the sender's version, stored on the device matching the source IP.
     */
    public boolean handleGetCommand(Command command) {
        boolean handled = true;
        switch (command.getData()[2]) {
            case CommandsV3.cmd_get_server_version:
                // The byte is widened to int with sign extension, so 0x14 gives 20 but a byte
                // above 0x7F gives a negative version.
                int version = command.getData()[3];
                if (getDevices().getDeviceByIP(command.getSource()) != null) {
                    getDevices().getDeviceByIP(command.getSource()).setVersion(version, this);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * First makes sure a FragmentRemotes container is the current content, then picks the inner
     * fragment by remote id. A null remote shows the overview.
     */
    public void showRemote(Remote remote) {
        Fragment currentFragment = ((MainActivity) contextActivity).getCurrentContentFragment();

        if (!(currentFragment instanceof FragmentRemotes)) {
            FragmentRemotes remotesFragment = new FragmentRemotes();
            ((MainActivity) contextActivity).showContentFragment(remotesFragment, true);
            ((MainActivity) contextActivity).getSupportFragmentManager().executePendingTransactions();
            // Read again after executePendingTransactions, so the cast below sees the newly added
            // FragmentRemotes rather than the previous content fragment.
            currentFragment = ((MainActivity) contextActivity).getCurrentContentFragment();
        }
        FragmentRemotes fragmentRemotes = (FragmentRemotes) currentFragment;

        Fragment nextFragment = null;

        // The id is saved as the last remote before the inclusion check below, so it is recorded
        // even when the method returns early.
        if (remote != null) {
            ((MainActivity) contextActivity).setLastRemoteId(remote.getId());
            switch (remote.getId()) {
                case Remote.REMOTE_MOUSE:
                    nextFragment = new FragmentMouse();
                    break;

                case Remote.REMOTE_KEYBOARD:
                    nextFragment = new FragmentKeyboard();
                    break;

                case Remote.REMOTE_DESKTOP:
                    nextFragment = new FragmentDesktop();
                    break;

                case Remote.REMOTE_PRESENTER:
                    nextFragment = new FragmentPresenter();
                    break;

                case Remote.REMOTE_MEDIA:
                    nextFragment = new FragmentMedia();
                    break;

                case Remote.REMOTE_SHORTCUTS:
                    FragmentKeyboardAdvanced shortcuts = new FragmentKeyboardAdvanced();
                    shortcuts.setShowFullUi(true);
                    nextFragment = shortcuts;
                    break;

                // REMOTE_BROWSER leaves nextFragment null, which leads to the work-in-progress
                // toast below.
                case Remote.REMOTE_BROWSER:
                    break;

                // Any other id, including REMOTE_OVERVIEW, shows the overview.
                default:
                    nextFragment = new FragmentRemotesOverview();
                    break;
            }

            // REMOTE_OVERVIEW is the overview of all remotes
            if (remote.getId() != Remote.REMOTE_OVERVIEW) {
                // A remote that is not included calls getNotIncludedRemotes and returns before any
                // inner fragment is shown, tracked or indexed.
                if (!remote.isIncluded()) {
                    getUpgrades().getNotIncludedRemotes();
                    return;
                }

                // Ads counting and indexing apply only to real remotes, not to the overview. The
                // title is the remote name, a space, then the R.string.remote text.
                getAds().addActivityCount();
                startIndexing(remote.getName() + " " + getString(R.string.remote), remote.getUniversalName());
            }

        } else {
            ((MainActivity) contextActivity).setLastRemoteId(Remote.REMOTE_OVERVIEW);
            nextFragment = new FragmentRemotesOverview();
        }

        // nextFragment is null only for REMOTE_BROWSER.
        if (nextFragment != null) {
            fragmentRemotes.showRemoteFragment(nextFragment, true);
            // Screens are tracked by the fully qualified class name of the inner fragment.
            getAnalytics().trackScreenView(nextFragment.getClass().getName());
        } else {
            UiHelper.showToast(getString(R.string.work_in_progress), contextActivity);
        }
    }

    public void showWearNotification() {
        sendMessageToWear(MESSAGE_SHOW_NOTIFICATION);
    }

    /**
     * Delegates to MainActivity, so contextActivity must be that type or the cast throws
     * ClassCastException.
     */
    public void sendMessageToWear(String message) {
        ((MainActivity) contextActivity).sendDataToWear(message);
    }

    public void startIndexing(String title, String endPoint) {
        try {
            if (currentlyIndexedAction != null) {
                stopIndexing();
            }

            Uri webUri = Uri.parse("android-app://"
                    + getApplicationContext().getPackageName()
                    + "/rcc/" + endPoint);

            Action viewAction = Action.newAction(Action.TYPE_VIEW,
                    title,
                    webUri);

            AppIndex.AppIndexApi.start(((MainActivity) contextActivity).getGoogleApiClient(), viewAction);
            currentlyIndexedAction = viewAction;
            Log.d(TAG, "Started deeplinking index: " + title + " at " + webUri);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The field is cleared only after end succeeds. On an exception the old action stays, and the
     * next startIndexing tries to end it again.
     */
    public void stopIndexing() {
        try {
            AppIndex.AppIndexApi.end(((MainActivity) contextActivity).getGoogleApiClient(), currentlyIndexedAction);
            Log.d(TAG, "Stopped deeplinking index");
            currentlyIndexedAction = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        isVisible = true;
        super.onCreate();
    }

    /**
     * Application has no onResume, onPause or onStop callbacks, so the activity must forward these
     * calls. Both scanning and the TCP listener are restarted here because onStop stops them.
     */
    public void onResume() {
        Log.d(TAG, "onResume");
        isVisible = true;
        deviceDetection.startScanning();
        // Scans more often while visible; onPause keeps scanning but at the slow interval.
        deviceDetection.setScanInterval(DeviceDetection.SCAN_INTERVAL_NORMAL);
        network.getTcpHelper().startTCPListener();
    }

    public void onPause() {
        Log.d(TAG, "onPause");
        isVisible = false;
        // Scanning continues while paused but at the slow interval, and settings are saved on
        // every pause.
        deviceDetection.setScanInterval(DeviceDetection.SCAN_INTERVAL_SLOW);
        settings.saveSettings();
    }

    public void onStop() {
        Log.d(TAG, "onStop");
        isVisible = false;
        // Stops scanning and the TCP listener, then tells the wearable that the app is closing.
        deviceDetection.stopScanning();
        network.getTcpHelper().stopTCPListener();
        sendMessageToWear(MESSAGE_APP_CLOSING);

    }

    @Override
    public void onTerminate() {
        Log.d(TAG, "onTerminate");
        isVisible = false;
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        super.onLowMemory();
        // Settings are saved after the framework handler runs.
        settings.saveSettings();
    }

    public Activity getContextActivity() {
        return contextActivity;
    }

    public void setContextActivity(Activity contextActivity) {
        this.contextActivity = contextActivity;
    }

    /**
     * devices and remotes are assigned only through their setters. The command handlers call
     * getDevices, so they rely on setDevices having been called.
     */
    public Devices getDevices() {
        return devices;
    }

    public void setDevices(Devices devices) {
        this.devices = devices;
    }

    public Remotes getRemotes() {
        return remotes;
    }

    public void setRemotes(Remotes remotes) {
        this.remotes = remotes;
    }

    public SettingsHelper getSettings() {
        return settings;
    }

    public void setSettings(SettingsHelper settings) {
        this.settings = settings;
    }

    public UpgradeHelper getUpgrades() {
        return upgrades;
    }

    public void setUpgrades(UpgradeHelper upgrades) {
        this.upgrades = upgrades;
    }

    public AnalyticsHelper getAnalytics() {
        return analytics;
    }

    public void setAnalytics(AnalyticsHelper analytics) {
        this.analytics = analytics;
    }

    public AdsHelper getAds() {
        return ads;
    }

    public void setAds(AdsHelper ads) {
        this.ads = ads;
    }

    public UiHelper getUi() {
        return ui;
    }

    public void setUi(UiHelper ui) {
        this.ui = ui;
    }

    /**
     * There is no setter here. hints is assigned only in initializeHelpers.
     */
    public HintHelper getHints() {
        return hints;
    }

    public NetworkHelper getNetwork() {
        return network;
    }

    public void setNetwork(NetworkHelper network) {
        this.network = network;
    }

    public DeviceDetection getDeviceDetection() {
        return deviceDetection;
    }

    public void setDeviceDetection(DeviceDetection deviceDetection) {
        this.deviceDetection = deviceDetection;
    }

    /**
     * Null until the background thread started by initializeAsync sets it.
     */
    public CommandDetection getCommandDetection() {
        return commandDetection;
    }

    public void setCommandDetection(CommandDetection commandDetection) {
        this.commandDetection = commandDetection;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    /**
     * Read and written only through these accessors. Nothing in this class changes it.
     */
    public int getSessionCount() {
        return sessionCount;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }
}
