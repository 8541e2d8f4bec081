package com.selsator.remoteinput;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.selsator.remoteinput.command.Command;
import com.selsator.remoteinput.command.CommandDetection;
import com.selsator.remoteinput.command.CommandReceiver;
import com.selsator.remoteinput.command.CommandsV3;
import com.selsator.remoteinput.device.DeviceDetection;
import com.selsator.remoteinput.device.Devices;
import com.selsator.remoteinput.helper.AdsHelper;
import com.selsator.remoteinput.helper.AnalyticsHelper;
import com.selsator.remoteinput.helper.HintHelper;
import com.selsator.remoteinput.helper.SettingsHelper;
import com.selsator.remoteinput.helper.UiHelper;
import com.selsator.remoteinput.helper.UpgradeHelper;
import com.selsator.remoteinput.network.NetworkHelper;
import com.selsator.remoteinput.remote.FragmentDesktop;
import com.selsator.remoteinput.remote.FragmentKeyboard;
import com.selsator.remoteinput.remote.FragmentKeyboardAdvanced;
import com.selsator.remoteinput.remote.FragmentMedia;
import com.selsator.remoteinput.remote.FragmentMouse;
import com.selsator.remoteinput.remote.FragmentPresenter;
import com.selsator.remoteinput.remote.FragmentRemotes;
import com.selsator.remoteinput.remote.FragmentRemotesOverview;
import com.selsator.remoteinput.remote.Remote;
import com.selsator.remoteinput.remote.Remotes;

/**
 * Application object that owns the helpers and the network stack, and is itself registered with
 * the network helper as a command receiver. Most members are null until initialize has run.
 */
public class MobileApp extends Application implements CommandReceiver {

    public static final String TAG = "rcc";
    public static final String PACKAGE_RCC = "com.selsator.remotecontrolcollection";
    public static final String PACKAGE_RCC_PRO = "com.selsator.remotecontrolcollectionpro";
    public static final int REQUIRED_SERVER_VERSION = 20;
    private AdsHelper ads;
    private Activity contextActivity;
    private Remotes remotes;
    private Devices devices;
    private SettingsHelper settings;
    private UpgradeHelper upgrades;
    private AnalyticsHelper analytics;
    private UiHelper ui;
    private HintHelper hints;
    private DeviceDetection deviceDetection;
    private CommandDetection commandDetection;
    private NetworkHelper network;
    public boolean isInitialized = false;
    private boolean isVisible = false;
    private int sessionCount = 0;
    public static final String EXTRA_VOICE_REPLY = "extra_voice_reply";
    public static final String MESSAGE_SHOW_NOTIFICATION = "<show notification>";
    public static final String MESSAGE_APP_CLOSING = "<app closing>";
    public static final String MESSAGE_SET_SERVER_NAME = "<server name>";
    private Action currentlyIndexedAction;

    public MobileApp() {

    }

    /**
     * Initializes everything necessary for the App to work properly
     */
    public void initialize(Activity context){
        Log.d(TAG, "Initializing app");
        contextActivity = context;
        try {
            initializeHelpers();
            initializeNetwork();
            initializeServices();
            initializeAsync();
            Log.d(TAG, "Initialization done");
            // Set as soon as the thread is started, not when it finishes, so commandDetection can
            // still be null while isInitialized is already true.
            isInitialized = true;
        }catch (Exception ex){
            Log.e(TAG, "Error during initialization!");
            ex.printStackTrace();
            isInitialized = false;
        }
    }

    /**
     * Initializes the helpers by creating instances and restoring the settings as well as validating the installation source
     * @throws Exception
     */
    private void initializeHelpers() throws Exception{
        Log.d(TAG,"Initializing helpers");
        analytics = new AnalyticsHelper(this);
        upgrades = new UpgradeHelper(this);
        settings = new SettingsHelper(this);
        settings.restoreSettings();
        ui = new UiHelper(this);
        ads = new AdsHelper(this);
        hints = new HintHelper(this);
        upgrades.validateInstallationSource();
    }

    /**
     * Initializes the network helper
     * @throws Exception
     */
    private void initializeNetwork() throws Exception{
        Log.d(TAG,"Initializing network");
        network = new NetworkHelper(this);
        network.initialize();
        network.addCommandReceiver(this);
    }

    /**
     * Initializes all necessary services for scanning for devices
     * @throws Exception
     */
    private void initializeServices() throws Exception{
        Log.d(TAG,"Initializing services");
        deviceDetection = new DeviceDetection(this);
        deviceDetection.startScanning();
    }


    /**
     * Initializes the app in a asynchronous manner
     */
    public void initializeAsync(){
        Thread thread = new Thread(){
            @Override public void run() {
                Log.d(TAG,"Initializing asynchronously");
                upgrades.restoreUnlockCodes();
                upgrades.checkForJames();

                // apply delayed settings
                settings.restoreDelayedSettings();

                // initialize the command detection
                commandDetection = new CommandDetection(MobileApp.this);

                Log.d(TAG,"Asynchronously initialization done");
            }
        };
        thread.start();
    }

    @Override
    public boolean onCommandReceived(final Command command) {
        try{
            // Byte 1 selects the command group and byte 2 the sub-command. Data shorter than 3
            // bytes throws, the exception is caught here, and the command is reported as unhandled
            // (false).
            switch (command.getData()[1]) {
                case CommandsV3.cmd_connection:
                    return handleConnectionCommand(command);
                case CommandsV3.cmd_get:
                    return handleGetCommand(command);
                default:
                    Log.d(TAG,"App received unhandled command");
                    break;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public void onCommandSent(Command command, final Boolean success) {
        if (!success){
            Log.d(TAG,"Command not sent: " + command.getDataAsString());
        }
    }

    /**
     * Handles commands, that are related to a detected device
     * @param command
     */
    public boolean handleConnectionCommand(Command command){
        // Returning true marks the command as consumed; false lets it count as unhandled.
        byte[] data = command.getData();
        switch (data[2]) {
            case CommandsV3.cmd_connection_protected:
                // pin request
                if (getDevices().getDeviceByIP(command.getSource()) != null) {
                    getDevices().getDeviceByIP(command.getSource()).onPinRequested(MobileApp.this);
                }
                return true;
        }
        return false;
    }

    /**
     * Handles commands, that are requesting a value from the app
     * @param command
     */
    public boolean handleGetCommand(Command command){
        byte[] data = command.getData();
        switch (data[2]) {
            case CommandsV3.cmd_get_server_version:
                // server version
                int deviceVersionCode = data[3];
                // Commands from an unknown address are ignored, but still return true as consumed.
                if(getDevices().getDeviceByIP(command.getSource()) != null) {
                    getDevices().getDeviceByIP(command.getSource()).setVersion(deviceVersionCode, MobileApp.this);
                }
                return true;
        }
        return false;
    }

    /**
     * Shows the given remote. Uses the content fragment and displays its remote fragment
     * @param remote
     */
    public void showRemote(Remote remote){
        // get or create the fragment that contains the remote fragments
        Fragment fragment = ((MainActivity)contextActivity).getCurrentContentFragment();
        // executePendingTransactions commits the replacement synchronously, so
        // getCurrentContentFragment returns the new FragmentRemotes on the next line.
        if(!(fragment instanceof FragmentRemotes)){
            fragment = new FragmentRemotes();
            ((MainActivity)contextActivity).showContentFragment(fragment, true);
             ((MainActivity)contextActivity).getSupportFragmentManager().executePendingTransactions();
            fragment = ((MainActivity)contextActivity).getCurrentContentFragment();
        }
        FragmentRemotes fragmentRemotes = (FragmentRemotes)fragment;

        // get the fragment for the remote
        Fragment remoteFragment = null;
        if(remote != null){
            ((MainActivity)contextActivity).setLastRemoteId(remote.getId());
            // Mouse to shortcuts map to concrete remotes. REMOTE_BROWSER leaves remoteFragment null,
            // which leads to the work-in-progress toast. Any other id, including REMOTE_OVERVIEW,
            // shows the overview.
            switch (remote.getId()){
                case Remote.REMOTE_KEYBOARD:
                    remoteFragment = new FragmentKeyboard();
                    break;
                case Remote.REMOTE_SHORTCUTS:
                    FragmentKeyboardAdvanced fragmentKeyboardAdvanced = new FragmentKeyboardAdvanced();
                    fragmentKeyboardAdvanced.setShowFullUi(true);
                    remoteFragment = fragmentKeyboardAdvanced;
                    break;
                case Remote.REMOTE_MEDIA:
                    remoteFragment = new FragmentMedia();
                    break;
                case Remote.REMOTE_DESKTOP:
                    remoteFragment = new FragmentDesktop();
                    break;
                case Remote.REMOTE_MOUSE:
                    remoteFragment = new FragmentMouse();
                    break;
                case Remote.REMOTE_PRESENTER:
                    remoteFragment = new FragmentPresenter();
                    break;
                case Remote.REMOTE_BROWSER:
                    // no fragment available yet
                    break;
                default:
                    remoteFragment = new FragmentRemotesOverview();
                    break;
            }

            // Check if the requested remote is not the overview and included
            if(remote.getId() != Remote.REMOTE_OVERVIEW) {
                if (remote.isIncluded()) {
                    ads.addActivityCount();
                    // set the remote to index in the deeplinking environment
                    startIndexing(remote.getName() + " " + getString(R.string.remote), remote.getUniversalName());
                } else {
                    getUpgrades().getNotIncludedRemotes();
                    return;
                }
            }

        }else{
            // display the remotes overview, remote is null
            ((MainActivity)contextActivity).setLastRemoteId(Remote.REMOTE_OVERVIEW);
            remoteFragment = new FragmentRemotesOverview();
        }

        if(remoteFragment != null){
            // show the selected remote
            fragmentRemotes.showRemoteFragment(remoteFragment, true);
            analytics.trackScreenView(remoteFragment.getClass().getName());
        }else{
            UiHelper.showToast(getString(R.string.work_in_progress), contextActivity);
        }
    }

    public void showWearNotification(){
        sendMessageToWear(MESSAGE_SHOW_NOTIFICATION);
    }

    public void sendMessageToWear(String message){
        ((MainActivity)contextActivity).sendDataToWear(message);
    }

    /**
     * Sets the given remote to be currently indexed in deeplinking environments
     * @param name Name of the remote displayed in the app
     * @param url Name of the remote used in the uri instead of the name
     */
    public void startIndexing(String name, String url){
        try {
            // Only one action is indexed at a time; the previous one is ended before the next
            // starts.
            if (currentlyIndexedAction != null) {
                stopIndexing();
            }

            Uri appUri = Uri.parse("android-app://" + getApplicationContext().getPackageName() + "/rcc/" + url);
            Action action = Action.newAction(Action.TYPE_VIEW, name, appUri);
            AppIndex.AppIndexApi.start(((MainActivity)contextActivity).getGoogleApiClient(), action);

            // Assigned only if start did not throw; on failure the field stays as stopIndexing
            // left it.
            currentlyIndexedAction = action;
            Log.d(TAG,"Started deeplinking index: " + name + " at " + appUri);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Stops indexing the last remote that was set with {@link #startIndexing(String, String)}
     */
    public void stopIndexing(){
        try {
            AppIndex.AppIndexApi.end(((MainActivity)contextActivity).getGoogleApiClient(), currentlyIndexedAction);
            Log.d(TAG,"Stopped deeplinking index");
            // Cleared only if end did not throw, so after a failure the next startIndexing tries
            // to end the same action again.
            currentlyIndexedAction = null;
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Called when the application is starting, before any other application objects have been created.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        // Visibility starts true before any activity exists; onResume, onPause and onStop update
        // it afterwards.
        isVisible = true;
        super.onCreate();
    }

    /**
     * Called when the application is resumed.
     * Needs to be called! e.g. by onResume of the MainActivity!
     */
    public void onResume(){
        // This method, onPause and onStop dereference deviceDetection, network and settings, so
        // they require a successful initialize.
        Log.d(TAG, "onResume");
        isVisible = true;
        deviceDetection.startScanning();
        // The normal interval while in the foreground versus the slow one in onPause, so scanning
        // runs three times less often when paused.
        deviceDetection.setScanInterval(DeviceDetection.SCAN_INTERVAL_NORMAL);
        // Restarted here because onStop stops the listener.
        network.getTcpHelper().startTCPListener();
    }

    /**
     * Called when the application is paused.
     * Needs to be called! e.g. by onPause of the MainActivity!
     */
    public void onPause(){
        Log.d(TAG, "onPause");
        isVisible = false;
        // Scanning continues while paused, only less often; it stops fully in onStop.
        deviceDetection.setScanInterval(DeviceDetection.SCAN_INTERVAL_SLOW);
        // Settings are written on every pause, so values survive if the process is killed
        // afterwards.
        settings.saveSettings();
    }

    /**
     * Called when the application is stopped.
     * Needs to be called! e.g. by onStop of the MainActivity!
     */
    public void onStop(){
        Log.d(TAG, "onStop");
        isVisible = false;
        // Both scanning and the TCP listener stop here; onResume restarts both.
        deviceDetection.stopScanning();
        network.getTcpHelper().stopTCPListener();
        // Tells the Wear side the app is closing, after local networking has already been shut
        // down.
        sendMessageToWear(MESSAGE_APP_CLOSING);
    }

    /**
     * Called when termination of the application is imminent.
     */
    @Override
    public void onTerminate() {
        Log.d(TAG, "onTerminate");
        isVisible = false;
        super.onTerminate();
    }

    /**
     * Called when the system is running low on memory, saves the settings.
     */
    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        super.onLowMemory();
        // Saved after the framework callback, and it needs settings to have been created by
        // initialize.
        settings.saveSettings();
    }

    public Activity getContextActivity() {
        return contextActivity;
    }

    /**
     * Replacing the activity changes which MainActivity the casts in showRemote, sendMessageToWear
     * and indexing use.
     */
    public void setContextActivity(Activity contextActivity) {
        this.contextActivity = contextActivity;
    }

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

    public CommandDetection getCommandDetection() {
        return commandDetection;
    }

    public void setCommandDetection(CommandDetection commandDetection) {
        this.commandDetection = commandDetection;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }
}
