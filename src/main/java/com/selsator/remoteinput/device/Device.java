/*
 * Holds one remote server's identity, PIN and connection state, and drives connecting,
 * disconnecting and PIN entry by sending commands through the app's network layer. connect and
 * disconnect each start a background thread. connectThread marks the device connecting,
 * disconnects any other connected device, sends the PIN or prompts for one, sends client info,
 * then sends a high-priority connect command whose result decides connected or disconnected. Every
 * status change goes through setConnecionStatus, which notifies the changed receiver only when the
 * value actually differs.
 */
package com.selsator.remoteinput.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.EditText;

import com.selsator.remoteinput.MobileApp;
import com.selsator.remoteinput.R;
import com.selsator.remoteinput.command.Command;
import com.selsator.remoteinput.command.CommandsV3;
import com.selsator.remoteinput.helper.DataHelper;
import com.selsator.remoteinput.helper.HintHelper;
import com.selsator.remoteinput.helper.UiHelper;

import java.net.InetAddress;
import java.util.Date;

public class Device {

    public final static int TYPE_PHONE = 0;
    public final static int TYPE_TABLET = 1;
    public final static int TYPE_PC = 2;
    public final static int TYPE_MAC = 3;

    /**
     * Minimum gap in milliseconds (3 seconds) between the previous prompt and a new PIN prompt for
     * a connecting or connected device.
     */
    public static final int PIN_REQUEST_INTERVAL = 3 * 1000;
    /**
     * While authenticating, a new prompt appears only after 5 seconds without one and only when no
     * dialog is open.
     */
    public static final int PIN_REQUEST_TIMEOUT = 5 * 1000;

    private String name;
    private String ip;
    private String pin;
    private String lastSSID;
    private int type;
    /**
     * Stays -1 until the server reports a version. requestUpdate acts only on positive values, so
     * this default never triggers the update hint.
     */
    private int version = -1;
    private int connecionStatus;
    private long lastSeen;
    private long lastConnected;
    /**
     * Time in milliseconds of the latest prompt shown or dismissed. The initial 0 lets the first
     * PIN request through at once.
     */
    private long lastPinPrompt;
    private boolean isPinProtected;
    /**
     * Counts unacknowledged sends since the last acknowledged one; resetCommandsLost sets it back
     * to zero.
     */
    private int commandsLost = 0;
    /**
     * Non-null only while a PIN dialog is showing; the dismiss listener clears it.
     */
    private AlertDialog pinRequestDialog;
    /**
     * May be null, in which case a status change is only logged.
     */
    private DeviceChangedReceiver changedReceiver;

    /**
     * Starts with the localized unknown name, the PC type and unknown status; ip stays null until
     * setIp is called.
     */
    public Device(Activity activity) {
        setDefaultValues(activity);
    }

    private void onConnectionStatusChanged() {
        Log.d("rcc","Connection status for " + name + " changed to " + connecionStatus);
        if (changedReceiver != null) {
            changedReceiver.onDevicesUpdated();
        }
    }

    private void setDefaultValues(Activity activity) {
        this.name = activity.getString(R.string.devicecs_unknown);
        this.type = TYPE_PC;
        this.connecionStatus = ConnectionStatus.STATUS_UNKNOWN;
        this.lastSeen = 0;
        this.lastConnected = 0;
        this.lastPinPrompt = 0;
        this.isPinProtected = false;
    }

    public Drawable getTypeIcon(Activity activity) {
        Drawable drawable;
        switch (type) {
            case TYPE_PHONE:
                drawable = activity.getResources().getDrawable(R.drawable.ic_help_black_48dp);
                break;
            case TYPE_TABLET:
                drawable = activity.getResources().getDrawable(R.drawable.ic_help_black_48dp);
                break;
            case TYPE_PC:
                drawable = activity.getResources().getDrawable(R.drawable.ic_desktop_windows_black_48dp);
                break;
            case TYPE_MAC:
                drawable = activity.getResources().getDrawable(R.drawable.ic_help_black_48dp);
                break;
            default:
                drawable = activity.getResources().getDrawable(R.drawable.ic_desktop_windows_black_48dp);
                break;
        }
        return drawable;
    }

    public Drawable getConnectionIcon(Activity activity) {
        return ConnectionStatus.getStatusIcon(connecionStatus,activity);
    }

    public String getConnectionStatusText(Activity activity) {
        return ConnectionStatus.getStatusText(connecionStatus,activity);
    }

    /**
     * Accepts any non-empty string that InetAddress can resolve, so host names pass as well as
     * numeric addresses. A host name may need a network lookup, so the call can block, and any
     * failure returns false.
     */
    public static boolean isValidServerIp(String ip) {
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
        return (name != null && name.length() >= 1);
    }

    /**
     * Used for names learned from discovery. Only the placeholder name is replaced, so a name set
     * any other way survives later broadcasts.
     */
    public void setDefaultName (String name, Application application) {
        // apply new name if the default name is set
        if (this.name == null || this.name.equals(application.getString(R.string.devicecs_unknown))) {
            this.name = name;
        }
    }

    public void addCommandsLost() {
        // mark as unavailable if status is unknown or more than 5 commands were lost
        commandsLost++;
        // With status unknown a single lost command is enough; otherwise the count must reach 6
        // before the device is marked unavailable.
        if (connecionStatus == ConnectionStatus.STATUS_UNKNOWN || commandsLost > 5) {
            setConnecionStatus(ConnectionStatus.STATUS_UNAVAILABLE);
        }
    }

    /**
     * Called after an acknowledged command. Only states below STATUS_AVAILABLE are raised, so an
     * ongoing connection keeps its status.
     */
    public void resetCommandsLost() {
        commandsLost = 0;
        if (ConnectionStatus.shouldSetToAvailable(connecionStatus)) {
            setConnecionStatus(ConnectionStatus.STATUS_AVAILABLE);
        }
    }

    /**
     * Returns at once and does the work on a new thread, so the caller, which may be a click
     * handler, is not blocked by network sends.
     */
    public void connect(final MobileApp app) {
        Log.d("rcc","Connecting to " + ip);
        Thread connectThread = new Thread() {
            public void run() {
                connectThread(app);
            }
        };
        connectThread.start();
    }

    /**
     * Synchronized on the device, so overlapping connect calls for it run one after another. The
     * later call then sees connecting or authenticating and returns without doing anything.
     */
    private synchronized void connectThread(MobileApp app) {
        try {
            // skip if already connecting or authenticating
            if (connecionStatus != ConnectionStatus.STATUS_CONNECTED
                    && (connecionStatus == ConnectionStatus.STATUS_CONNECTING
                    || connecionStatus == ConnectionStatus.STATUS_AUTHENTICATING)) {
                return;
            }

            // Set before anything is sent, so onPinRequested sees connecting and is allowed to
            // prompt.
            setConnecionStatus(ConnectionStatus.STATUS_CONNECTING);

            // disconnect other devices
            for (Device device : app.getDevices().getDeviceList()) {
                // This device has just been set to connecting, so it never matches here. Each
                // disconnect runs on its own thread and does not wait.
                if (device.getConnecionStatus() == ConnectionStatus.STATUS_CONNECTED) {
                    device.disconnect(app);
                }
            }

            // A stored PIN is sent straight away. Otherwise onPinRequested moves the status to
            // authenticating and posts a dialog to the UI thread, and the code continues without
            // waiting for the user.
            if (isPinProtected) {
                if (pin != null) {
                    sendPin(app);
                } else {
                    onPinRequested(app);
                }
            }

            // Sends app version, app name and OS version without waiting, then the device name
            // with a returned result that is not checked here.
            sendInfo(app);

            // send connect command
            byte[] connectCommand = CommandsV3.buildCommand(CommandsV3.cmd_connection, CommandsV3.cmd_connection_connect);
            byte[] payload = DataHelper.encodeUTF8(ip);
            Command command = new Command(connectCommand, payload);
            command.setDestination(ip);
            command.setPriority(Command.PRIORITY_HIGH);
            // The flag returned here is the only thing that decides between connected and
            // disconnected.
            Boolean sentSuccessfully = app.getNetwork().sendCommand(command, true);

            // set connection status and connected device
            if (sentSuccessfully) {
                setLastSeen(new Date().getTime());
                setLastConnected(getLastSeen());
                setConnecionStatus(ConnectionStatus.STATUS_CONNECTED);
                app.getDevices().setCurrentDevice(this);

                // prompt toast
                String connectedText = getName() + " " + ConnectionStatus.getStatusText(ConnectionStatus.STATUS_CONNECTED, app.getContextActivity()).toLowerCase();
                UiHelper.showToast(connectedText, app.getContextActivity());

                // request server version
                requestServerVersion(app);
            } else {
                // set connection status
                setConnecionStatus(ConnectionStatus.STATUS_DISCONNECTED);
                // Clears the current device so that nothing stays selected after a failed connect.
                app.getDevices().setCurrentDeviceIP(null);
            }

            // update list and save devices
            app.getDevices().addDevice(this);

            if (sentSuccessfully) {
                // track connection
                app.getAnalytics().trackEvent("ui_action","device connected",getName(),0L);

                // send name to Android Wear device
                app.sendMessageToWear(MobileApp.MESSAGE_SET_SERVER_NAME + getName());
            }
        } catch (Exception ex) {
            // show error
            Log.e("rcc", "Connection failed: ");
            // Any exception, including one from the network layer, ends here and leaves the status
            // unknown. Without this, a later connect would still see connecting and return early.
            ex.printStackTrace();

            // reset connection status
            setConnecionStatus(ConnectionStatus.STATUS_UNKNOWN);
        }
    }

    public void disconnect(final MobileApp app) {
        Log.d("rcc","Disconnecting from " + ip);
        Thread disconnectThread = new Thread() {
            public void run() {
                disconnectThread(app);
            }
        };
        disconnectThread.start();
    }

    private void disconnectThread(MobileApp app) {
        try {
            // reset current device, unless another device has become the current one
            if (ip.equals(app.getDevices().getCurrentDeviceIP())) {
                app.getDevices().setCurrentDeviceIP(null);
            }

            // only disconnect if connected or authenticated
            if (connecionStatus != ConnectionStatus.STATUS_CONNECTED && connecionStatus != ConnectionStatus.STATUS_AUTHENTICATING) {
                return;
            }

            // set unknown status
            setConnecionStatus(ConnectionStatus.STATUS_UNKNOWN);

            // send disconnect command
            byte[] disconnectCommand = CommandsV3.buildCommand(CommandsV3.cmd_connection, CommandsV3.cmd_connection_disconnect);
            Command command = new Command(disconnectCommand);
            command.setDestination(ip);
            command.setPriority(Command.PRIORITY_HIGH);
            // The status below moves to disconnected whatever happens to this command, since no
            // result is awaited.
            app.getNetwork().sendCommand(command);

            // set connection status
            setConnecionStatus(ConnectionStatus.STATUS_DISCONNECTED);

            // update device list
            app.getDevices().addDevice(this);
        } catch (Exception ex) {
            Log.e("rcc", "Disconnecting failed: ");
            ex.printStackTrace();
        }
    }

    /**
     * Two paths, chosen by status and lastPinPrompt. Example at time 10000 with lastPinPrompt
     * 6000: a connecting device prompts because 6000 < 7000, while an authenticating device waits
     * because 6000 is not below 5000.
     */
    public void onPinRequested(final MobileApp app) {
        try {
            Log.d("rcc","On pin requested");

            // connected or connecting and no recent prompt -> request pin
            if ((connecionStatus == ConnectionStatus.STATUS_CONNECTED || connecionStatus == ConnectionStatus.STATUS_CONNECTING) && lastPinPrompt < (System.currentTimeMillis() - PIN_REQUEST_INTERVAL)) {
                        lastPinPrompt = System.currentTimeMillis();
                        setConnecionStatus(ConnectionStatus.STATUS_AUTHENTICATING);
                        showPinPrompt(app);
            }

            // still authenticating after the timeout and no prompt open -> request again
            else if (connecionStatus == ConnectionStatus.STATUS_AUTHENTICATING && lastPinPrompt < (System.currentTimeMillis() - PIN_REQUEST_TIMEOUT) && pinRequestDialog == null) {
                        lastPinPrompt = System.currentTimeMillis();
                        showPinPrompt(app);
            }
        } catch (Exception ex) {
            Log.e("rcc", "Unable to handle pin request");
            ex.printStackTrace();
        }
    }

    public void showPinPrompt(final MobileApp app) {
        // The dialog is built and shown on the activity's UI thread; the calling thread returns
        // immediately.
        app.getContextActivity().runOnUiThread(new Runnable() {
            public void run() {
                // build pin prompt
                AlertDialog.Builder pinRequestDialogBuilder = new AlertDialog.Builder(app.getContextActivity());
                pinRequestDialogBuilder.setTitle(app.getString(R.string.devicecs_pin_title));
                pinRequestDialogBuilder.setMessage(getName() + " " + app.getString(R.string.devicecs_pin_desc));

                // set input field
                final EditText input = new EditText(app.getContextActivity());
                pinRequestDialogBuilder.setView(input);

                // react to confirm
                pinRequestDialogBuilder.setPositiveButton(app.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String newPin = input.getText().toString();
                        // Stores the typed text, which may be empty, so that later connects send
                        // it instead of prompting.
                        setPin(newPin);
                        sendPin(app);
                        Log.d("rcc","Pin set");
                    }
                });

                // react to cancel
                pinRequestDialogBuilder.setNegativeButton(app.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelling abandons the attempt. disconnect sends the disconnect command
                        // only when the status is connected or authenticating.
                        disconnect(app);
                    }
                });

                // Stamped again because the prompt can appear later than the moment onPinRequested
                // recorded.
                lastPinPrompt = System.currentTimeMillis();
                pinRequestDialog = pinRequestDialogBuilder.create();
                pinRequestDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        Log.d("rcc","Pin prompt dismissed");
                        // Restarting the time at dismissal keeps the authenticating path from
                        // reopening the prompt for another 5 seconds.
                        lastPinPrompt = System.currentTimeMillis();
                        pinRequestDialog = null;
                    }
                });
                pinRequestDialog.show();
            }
        });
    }

    private boolean sendInfo(MobileApp app) {
        // Only the device name result is returned; the other three sends are not awaited.
        sendAppVersion(app);
        sendAppName(app);
        sendOSVersion(app);
        return sendDeviceName(app);
    }

    private boolean sendPin(MobileApp app) {
        // connectThread calls this only when pin is set, and the dialog sets pin before calling
        // it. The result is awaited, as with the connect command.
        byte[] pinBuffer = CommandsV3.buildCommand(CommandsV3.cmd_set, CommandsV3.cmd_set_pin);
        byte[] payload = DataHelper.encodeUTF8(pin);
        Command command = new Command(pinBuffer,payload);
        command.setDestination(ip);
        command.setPriority(Command.PRIORITY_HIGH);
        return app.getNetwork().sendCommand(command,true);
    }

    private void sendAppVersion(MobileApp app) {
        // The four info senders differ only in sub-command and payload. All use medium priority,
        // below the high priority used for the PIN, connect and disconnect commands.
        byte[] versionBuffer = CommandsV3.buildCommand(CommandsV3.cmd_set, CommandsV3.cmd_set_app_version);
        byte[] payload = DataHelper.encodeUTF8(DataHelper.getAppVersion(app));
        Command command = new Command(versionBuffer,payload);
        command.setDestination(ip);
        command.setPriority(Command.PRIORITY_MEDIUM);
        app.getNetwork().sendCommand(command);
    }

    private void sendAppName(MobileApp app) {
        byte[] nameBuffer = CommandsV3.buildCommand(CommandsV3.cmd_set, CommandsV3.cmd_set_app_name);
        byte[] payload = DataHelper.encodeUTF8(app.getString(R.string.app_name));
        Command command = new Command(nameBuffer,payload);
        command.setDestination(ip);
        command.setPriority(Command.PRIORITY_MEDIUM);
        app.getNetwork().sendCommand(command);
    }

    private void sendOSVersion(MobileApp app) {
        byte[] osBuffer = CommandsV3.buildCommand(CommandsV3.cmd_set, CommandsV3.cmd_set_os_version);
        byte[] payload = DataHelper.encodeUTF8(DataHelper.getDeviceOs());
        Command command = new Command(osBuffer,payload);
        command.setDestination(ip);
        command.setPriority(Command.PRIORITY_MEDIUM);
        app.getNetwork().sendCommand(command);
    }

    private boolean sendDeviceName(MobileApp app) {
        byte[] nameBuffer = CommandsV3.buildCommand(CommandsV3.cmd_set, CommandsV3.cmd_set_device_name);
        byte[] payload = DataHelper.encodeUTF8(DataHelper.getDeviceName());
        Command command = new Command(nameBuffer,payload);
        command.setDestination(ip);
        command.setPriority(Command.PRIORITY_MEDIUM);
        return app.getNetwork().sendCommand(command,true);
    }

    private void requestServerVersion(MobileApp app) {
        byte[] versionCommand = CommandsV3.buildCommand(CommandsV3.cmd_get, CommandsV3.cmd_get_server_version);
        Command command = new Command(versionCommand);
        command.setDestination(ip);
        command.setPriority(Command.PRIORITY_MEDIUM);
        // Fire-and-forget; nothing in this class reads the reply.
        app.getNetwork().sendCommand(command);
    }

    public void requestUpdate(MobileApp app) {
        if (version > 0) {
            // The key includes the version, so the hint shows once per reported version; for
            // example, version 3 uses pref_has_seen_hint0_3, and a later version 4 shows the hint
            // again.
            String prefKey = "pref_has_seen_hint0_" + version;
            boolean hasSeenUpdateHint = DataHelper.getPreference(prefKey, false, app);
            if (!hasSeenUpdateHint) {
                // Clears the hint's seen flag before showing it, because the per-version
                // preference, not that flag, records whether the hint was shown.
                app.getHints().setHasSeenHint(HintHelper.HINT_SERVER_UPDATE_REQUIRED,false);
                app.getHints().showHint(HintHelper.HINT_SERVER_UPDATE_REQUIRED);
                DataHelper.setPreference(prefKey,true,app);
            }
        }
    }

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
        Log.d("rcc","Server version set to " + version);
        // Only versions below MobileApp.REQUIRED_SERVER_VERSION reach requestUpdate, which itself
        // ignores values of zero or less.
        if (version < MobileApp.REQUIRED_SERVER_VERSION) {
            requestUpdate(app);
        }
    }

    public int getConnecionStatus() {
        return connecionStatus;
    }

    public void setConnecionStatus(int connecionStatus) {
        // Setting the same status again does nothing, so receivers hear only real changes.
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
