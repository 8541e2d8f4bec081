/*
 * Holds what the app knows about one remote server, namely its name, address, PIN, type, last-seen
 * times and reported server version, and drives connecting, disconnecting and PIN entry. connect
 * and disconnect each spawn a worker thread that sends commands through the app's network layer.
 * connectThread is synchronized per device, so overlapping connects to the same device run one
 * after another. Every status change goes through setConnecionStatus, which notifies the
 * registered DeviceChangedReceiver only when the value actually differs. DeviceDetection feeds
 * send results into addCommandsLost and resetCommandsLost, and calls setDefaultName,
 * setPinProtected and setConnecionStatus from server replies.
 */
package com.selsator.remotecontrolcollection.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.EditText;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandsV3;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.HintHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;

import java.net.InetAddress;
import java.util.Date;

/**
 * The device class holds data and actions regarding a device.
 */
public class Device {

    public static final int TYPE_PHONE = 0;
    public static final int TYPE_TABLET = 1;
    public static final int TYPE_PC = 2;
    public static final int TYPE_MAC = 3;

    /**
     * Both values are in milliseconds. PIN_REQUEST_INTERVAL throttles new prompts while connecting
     * or connected, and PIN_REQUEST_TIMEOUT governs re-prompting while already authenticating.
     */
    public static final int PIN_REQUEST_INTERVAL = 3 * 1000;
    public static final int PIN_REQUEST_TIMEOUT = 5 * 1000;

    private DeviceChangedReceiver changedReceiver;

    private String name;
    private String ip;
    private String pin;
    private String lastSSID;

    private long lastSeen;
    private long lastConnected;

    private AlertDialog pinRequestDialog;

    private int type;
    /**
     * Stays -1 until the server reports its version; requestUpdate ignores values of 0 or below.
     */
    private int version = -1;
    private int connecionStatus;
    /**
     * Number of failed sends since the last successful one; any success sets it back to 0 in
     * resetCommandsLost.
     */
    private int commandsLost = 0;
    /**
     * Time of the last PIN prompt in System.currentTimeMillis milliseconds. 0 means never, so the
     * first request always passes the interval check.
     */
    private long lastPinPrompt;

    private boolean isPinProtected;

    public Device(Activity activity) {
        setDefaultValues(activity);
    }

    /*
    ############################
        Events and callbacks
    ############################
     */

    private void onConnectionStatusChanged() {
        Log.d("rcc", "Connection status for " + name + " changed to " + connecionStatus);
        // A receiver is optional; without one the change is only logged.
        if (changedReceiver != null) {
            changedReceiver.onDevicesUpdated();
        }
    }

    /*
    ############################
              Setters
    ############################
     */

    private void setDefaultValues(Activity activity) {
        // The placeholder name doubles as a marker: setDefaultName only overwrites a name that is
        // null or equal to this string.
        name = activity.getString(R.string.devicecs_unknown);
        type = Device.TYPE_PC;
        connecionStatus = ConnectionStatus.STATUS_UNKNOWN;
        lastSeen = 0;
        lastConnected = 0;
        lastPinPrompt = 0;
        isPinProtected = false;
    }

    /*
    ############################
              Getters
    ############################
     */

    public Drawable getTypeIcon(Activity activity) {
        // Only TYPE_PC has its own icon. Phone, tablet and Mac use the help icon, and unknown
        // types fall back to the desktop icon.
        switch (type) {
            case TYPE_PHONE:
                return activity.getResources().getDrawable(R.drawable.ic_help_black_48dp);
            case TYPE_TABLET:
                return activity.getResources().getDrawable(R.drawable.ic_help_black_48dp);
            case TYPE_PC:
                return activity.getResources().getDrawable(R.drawable.ic_desktop_windows_black_48dp);
            case TYPE_MAC:
                return activity.getResources().getDrawable(R.drawable.ic_help_black_48dp);
        }
        return activity.getResources().getDrawable(R.drawable.ic_desktop_windows_black_48dp);
    }

    public Drawable getConnectionIcon(Activity activity) {
        return ConnectionStatus.getStatusIcon(connecionStatus, activity);
    }

    public String getConnectionStatusText(Activity activity) {
        return ConnectionStatus.getStatusText(connecionStatus, activity);
    }

    /*
    ############################
            Validations
    ############################
     */

    public static boolean isValidServerIp(String ip) {
        // InetAddress.getByName accepts both literal addresses and host names, so a name that
        // resolves also counts as valid. Resolving may block on a network lookup, and any failure
        // yields false.
        if (ip != null && ip.length() >= 1) {
            try {
                InetAddress.getByName(ip);
                return true;
            } catch (Exception ex) {
            }
        }
        return false;
    }

    public static boolean isValidServerName(String name) {
        // Any non-empty string is accepted, even whitespace.
        if (name != null && name.length() >= 1) {
            return true;
        }
        return false;
    }

    public void setDefaultName(String name, Application application) {
        // Keeps a name that the user or an earlier call already set; only null or the placeholder
        // is replaced by the name the server reports.
        if (this.name == null || this.name.equals(application.getString(R.string.devicecs_unknown))) {
            this.name = name;
        }
    }

    /*
    ############################
        Connection establishment
    ############################
     */

    public void addCommandsLost() {
        commandsLost++;
        // A first lost command while the status is still unknown marks the device unavailable at
        // once. Otherwise it takes six losses in a row, since the check is greater than 5.
        if (connecionStatus == ConnectionStatus.STATUS_UNKNOWN || commandsLost > 5) {
            setConnecionStatus(ConnectionStatus.STATUS_UNAVAILABLE);
        }
    }

    public void resetCommandsLost() {
        commandsLost = 0;
        // Only states below available are raised, so a success during connecting, authenticating
        // or connected leaves the status as it is.
        if (ConnectionStatus.shouldSetToAvailable(connecionStatus)) {
            setConnecionStatus(ConnectionStatus.STATUS_AVAILABLE);
        }
    }

    public void connect(final MobileApp app) {
        Log.d("rcc", "Connecting to " + ip);

        // The connect sequence runs on a new thread, so the caller, such as the click handler in
        // DeviceItem, does not wait on network sends.
        Thread connectThread = new Thread() {
            @Override
            public void run() {
                connectThread(app);
            }
        };
        connectThread.start();

    }

    private synchronized void connectThread(MobileApp app) {
        try {
            // Proceeds unless a connect or PIN exchange is already under way; a device that is
            // already connected is connected again.
            if (connecionStatus == ConnectionStatus.STATUS_CONNECTED
                    || (connecionStatus != ConnectionStatus.STATUS_CONNECTING
                    && connecionStatus != ConnectionStatus.STATUS_AUTHENTICATING)) {

                // Setting CONNECTING before the loop below keeps this device out of the disconnect
                // sweep, since only CONNECTED devices are disconnected.
                setConnecionStatus(ConnectionStatus.STATUS_CONNECTING);

                // Each other CONNECTED device is handed to disconnect, which runs on its own
                // thread, so this loop does not wait for those disconnects to finish.
                for (Device device : app.getDevices().getDeviceList()) {
                    if (device.getConnecionStatus() == ConnectionStatus.STATUS_CONNECTED) {
                        device.disconnect(app);
                    }
                }

                // With no stored PIN, onPinRequested opens the prompt asynchronously on the UI
                // thread, and the sequence below carries on without waiting for the answer.
                if (isPinProtected) {
                    if (pin != null) {
                        // Pin protected, pin is set, send it to the device
                        sendPin(app);
                    } else {
                        // Pin protected, but pin is not set: prompt user for pin
                        onPinRequested(app);
                    }
                }

                // The result of sendInfo is not checked; only the connect command's result below
                // decides the outcome.
                sendInfo(app);

                // The connect command carries the target's own IP as a UTF-8 payload.
                byte[] connectData = CommandsV3.buildCommand(CommandsV3.cmd_connection, CommandsV3.cmd_connection_connect);
                byte[] connectValue = DataHelper.encodeUTF8(ip);
                Command connectCommand = new Command(connectData,connectValue);
                connectCommand.setDestination(ip);
                connectCommand.setPriority(Command.PRIORITY_HIGH);

                Boolean connectionCommandSent = app.getNetwork().sendCommand(connectCommand, true);

                // On success both timestamps get the same value, the device becomes current, a
                // toast is shown and the server version is requested. On failure the current
                // device IP is cleared instead.
                if (connectionCommandSent) {
                    lastSeen = new Date().getTime();
                    lastConnected = lastSeen;
                    setConnecionStatus(ConnectionStatus.STATUS_CONNECTED);

                    app.getDevices().setCurrentDevice(this);

                    // Reuses the lower-cased CONNECTED label, giving a toast of the device name
                    // followed by that status word.
                    String toastMessage = getName() + " " + ConnectionStatus.getStatusText(ConnectionStatus.STATUS_CONNECTED, app.getContextActivity()).toLowerCase();
                    UiHelper.showToast(toastMessage, app.getContextActivity());

                    requestServerVersion(app);

                } else {
                    setConnecionStatus(ConnectionStatus.STATUS_DISCONNECTED);
                    app.getDevices().setCurrentDeviceIP(null);
                }
                // Called for both outcomes, after the status has been set.
                app.getDevices().addDevice(this);

                if (connectionCommandSent) {
                    app.getAnalytics().trackEvent("ui_action", "device connected", getName(), 0L);

                    app.sendMessageToWear(MobileApp.MESSAGE_SET_SERVER_NAME + getName());
                }
            }
        } catch (Exception ex) {
            Log.e("rcc", "Connection failed: ");
            ex.printStackTrace();
            // Any exception during the sequence leaves the status UNKNOWN, which also lets a later
            // connect attempt pass the guard above.
            setConnecionStatus(ConnectionStatus.STATUS_UNKNOWN);
        }
    }

    public void disconnect(final MobileApp app) {
        Log.d("rcc", "Disconnecting from " + ip);

        Thread disconnectThread = new Thread() {
            @Override
            public void run() {
                disconnectThread(app);
            }
        };
        disconnectThread.start();
    }

    private void disconnectThread(MobileApp app) {
        try {
            // The current device selection is cleared whenever it points at this IP, even if no
            // disconnect command is sent below.
            if (ip.equals(app.getDevices().getCurrentDeviceIP())) {
                app.getDevices().setCurrentDeviceIP(null);
            }

            // Only connected or authenticating devices are told to disconnect; a device still
            // CONNECTING is left unchanged apart from the selection.
            if (connecionStatus == ConnectionStatus.STATUS_CONNECTED
                    || connecionStatus == ConnectionStatus.STATUS_AUTHENTICATING) {

                // Receivers see two changes: first UNKNOWN, then DISCONNECTED once the command has
                // been handed to the network layer.
                setConnecionStatus(ConnectionStatus.STATUS_UNKNOWN);

                byte[] disconnectData = CommandsV3.buildCommand(CommandsV3.cmd_connection, CommandsV3.cmd_connection_disconnect);
                Command disconnectCommand = new Command(disconnectData);
                disconnectCommand.setDestination(ip);
                disconnectCommand.setPriority(Command.PRIORITY_HIGH);

                app.getNetwork().sendCommand(disconnectCommand);

                setConnecionStatus(ConnectionStatus.STATUS_DISCONNECTED);
                app.getDevices().addDevice(this);
            }
        } catch (Exception ex) {
            Log.e("rcc", "Disconnecting failed: ");
            ex.printStackTrace();
        }
    }

    /*
    ############################
             Pin Request
    ############################
     */

    public void onPinRequested(MobileApp app) {
        try {
            Log.d("rcc", "On pin requested");
            // While connecting or connected, a new prompt is allowed only if the last one was more
            // than 3000 ms ago. For example, with the last prompt at 10000, a request at 12500 is
            // ignored, while one at 13001 switches to AUTHENTICATING and opens the dialog.
            if ((connecionStatus == ConnectionStatus.STATUS_CONNECTED
                    || connecionStatus == ConnectionStatus.STATUS_CONNECTING)
                    && lastPinPrompt < (System.currentTimeMillis() - PIN_REQUEST_INTERVAL)) {

                lastPinPrompt = System.currentTimeMillis();
                setConnecionStatus(ConnectionStatus.STATUS_AUTHENTICATING);

                showPinPrompt(app);

            } else if (connecionStatus == ConnectionStatus.STATUS_AUTHENTICATING
                    && lastPinPrompt < (System.currentTimeMillis() - PIN_REQUEST_TIMEOUT)) {

                // While already authenticating, a prompt is reopened only after 5000 ms and only
                // when no dialog is showing, so repeated server requests do not stack dialogs.
                if (pinRequestDialog == null) {
                    lastPinPrompt = System.currentTimeMillis();
                    showPinPrompt(app);
                }
            }

        } catch (Exception ex) {
            Log.e("rcc", "Unable to handle pin request");
            ex.printStackTrace();
        }
    }

    public void showPinPrompt(final MobileApp app) {
        // Dialogs must be built and shown on the UI thread, and this method can be reached from
        // the connect worker thread.
        app.getContextActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder pinRequestDialogBuilder = new AlertDialog.Builder(app.getContextActivity());
                pinRequestDialogBuilder.setTitle(app.getString(R.string.devicecs_pin_title));
                pinRequestDialogBuilder.setMessage(getName() + " " + app.getString(R.string.devicecs_pin_desc));

                final EditText input = new EditText(app.getContextActivity());
                pinRequestDialogBuilder.setView(input);

                // OK stores whatever was typed, including an empty string, and sends it at once;
                // cancel disconnects instead.
                pinRequestDialogBuilder.setPositiveButton(app.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString();
                        setPin(value);
                        sendPin(app);
                        Log.d("rcc", "Pin set");
                    }
                });

                pinRequestDialogBuilder.setNegativeButton(app.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        disconnect(app);
                    }
                });

                // Stamped both when the dialog is shown and when it is dismissed. The dismiss
                // listener also clears pinRequestDialog, which is what lets the timeout branch of
                // onPinRequested open a new prompt.
                lastPinPrompt = System.currentTimeMillis();
                pinRequestDialog = pinRequestDialogBuilder.create();
                pinRequestDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Log.d("rcc", "Pin prompt dismissed");
                        lastPinPrompt = System.currentTimeMillis();
                        pinRequestDialog = null;
                    }
                });
                pinRequestDialog.show();
            }
        });


    }

    /*
    ############################
         Send data to server
    ############################
     */

    private boolean sendInfo(MobileApp app) {
        // The first three are sent without waiting on a result; only the device-name send uses the
        // boolean overload, and its result is what this method returns.
        sendAppVersion(app);
        sendAppName(app);
        sendOSVersion(app);
        return sendDeviceName(app);
    }

    private boolean sendPin(MobileApp app) {
        byte[] pinData = CommandsV3.buildCommand(CommandsV3.cmd_set, CommandsV3.cmd_set_pin);
        // connectThread only calls this when pin is non-null, and the dialog sets pin just before
        // calling it.
        byte[] pinValue = DataHelper.encodeUTF8(pin);
        Command pinCommand = new Command(pinData, pinValue);
        pinCommand.setDestination(ip);
        pinCommand.setPriority(Command.PRIORITY_HIGH);
        return app.getNetwork().sendCommand(pinCommand, true);
    }

    private void sendAppVersion(MobileApp app) {
        byte[] versionData = CommandsV3.buildCommand(CommandsV3.cmd_set, CommandsV3.cmd_set_app_version);
        byte[] versionValue = DataHelper.encodeUTF8(DataHelper.getAppVersion(app));
        Command versionCommand = new Command(versionData, versionValue);
        versionCommand.setDestination(ip);
        versionCommand.setPriority(Command.PRIORITY_MEDIUM);
        app.getNetwork().sendCommand(versionCommand);
    }

    private void sendAppName(MobileApp app) {
        byte[] nameData = CommandsV3.buildCommand(CommandsV3.cmd_set, CommandsV3.cmd_set_app_name);
        byte[] nameValue = DataHelper.encodeUTF8(app.getString(R.string.app_name));
        Command nameCommand = new Command(nameData, nameValue);
        nameCommand.setDestination(ip);
        nameCommand.setPriority(Command.PRIORITY_MEDIUM);
        app.getNetwork().sendCommand(nameCommand);
    }

    private void sendOSVersion(MobileApp app) {
        byte[] osData = CommandsV3.buildCommand(CommandsV3.cmd_set, CommandsV3.cmd_set_os_version);
        byte[] osValue = DataHelper.encodeUTF8(DataHelper.getDeviceOs());
        Command osCommand = new Command(osData, osValue);
        osCommand.setDestination(ip);
        osCommand.setPriority(Command.PRIORITY_MEDIUM);
        app.getNetwork().sendCommand(osCommand);
    }

    private boolean sendDeviceName(MobileApp app) {
        byte[] deviceNameData = CommandsV3.buildCommand(CommandsV3.cmd_set, CommandsV3.cmd_set_device_name);
        byte[] deviceNameValue = DataHelper.encodeUTF8(DataHelper.getDeviceName());
        Command deviceNameCommand = new Command(deviceNameData, deviceNameValue);
        deviceNameCommand.setDestination(ip);
        deviceNameCommand.setPriority(Command.PRIORITY_MEDIUM);
        return app.getNetwork().sendCommand(deviceNameCommand, true);
    }

    private void requestServerVersion(MobileApp app) {
        byte[] versionData = CommandsV3.buildCommand(CommandsV3.cmd_get, CommandsV3.cmd_get_server_version);
        Command versionCommand = new Command(versionData);
        versionCommand.setDestination(ip);
        versionCommand.setPriority(Command.PRIORITY_MEDIUM);
        app.getNetwork().sendCommand(versionCommand);
    }

    /*
    ############################
              Updates
    ############################
     */

    public void requestUpdate(MobileApp app) {
        // A version of 0 or below, including the initial -1, never shows the hint.
        if (version > 0) {
            // The key is per server version, so version 3 gives pref_has_seen_hint0_3 and the
            // update hint is handled once for each reported version rather than once overall.
            String preferenceName = "pref_has_seen_hint0_" + version;
            boolean hasSeenHint = DataHelper.getPreference(preferenceName, false, app);
            if (!hasSeenHint) {
                // The hint's own seen flag is reset before showHint. The per-version preference is
                // then set, so this version is not handled again.
                app.getHints().setHasSeenHint(HintHelper.HINT_SERVER_UPDATE_REQUIRED, false);
                app.getHints().showHint(HintHelper.HINT_SERVER_UPDATE_REQUIRED);
                DataHelper.setPreference(preferenceName, true, app);
            }
        }
    }

    /*
    ############################
           Simple getters
            and setters
    ############################
     */

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getLastSSID() {
        return lastSSID;
    }

    public void setLastSSID(String lastSSID) {
        this.lastSSID = lastSSID;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version, MobileApp app) {
        this.version = version;
        Log.d("rcc", "Server version set to " + version);
        // Below the required version an update hint may be shown; requestUpdate still skips it for
        // versions 0 and below.
        if (version < MobileApp.REQUIRED_SERVER_VERSION) {
            requestUpdate(app);
        }
    }

    public int getConnecionStatus() {
        return connecionStatus;
    }

    public void setConnecionStatus(int connecionStatus) {
        // Writing the same value does nothing, so receivers are notified only on real transitions.
        if (this.connecionStatus != connecionStatus) {
            this.connecionStatus = connecionStatus;
            onConnectionStatusChanged();
        }
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public long getLastConnected() {
        return lastConnected;
    }

    public void setLastConnected(long lastConnected) {
        this.lastConnected = lastConnected;
    }

    public boolean isPinProtected() {
        return isPinProtected;
    }

    public void setPinProtected(boolean isPinProtected) {
        this.isPinProtected = isPinProtected;
    }

    public int getCommandsLost() {
        return commandsLost;
    }

    public void setCommandsLost(int commandsLost) {
        this.commandsLost = commandsLost;
    }

    public DeviceChangedReceiver getChangedReceiver() {
        return changedReceiver;
    }

    public void setChangedReceiver(DeviceChangedReceiver changedReceiver) {
        this.changedReceiver = changedReceiver;
    }

}
