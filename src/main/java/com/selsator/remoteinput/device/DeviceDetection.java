/*
 * Discovers servers and tracks whether known ones still answer, by sending reachability checks
 * from a repeating background loop. startScanning registers this object as a command receiver and
 * starts the loop if none is running. stopScanning unregisters it and lets the loop end after its
 * current sleep. Incoming connection and get commands update device status and names, while
 * acknowledgement results for the per-device checks feed each Device's lost-command count.
 */
package com.selsator.remoteinput.device;

import android.util.Log;

import com.selsator.remoteinput.MobileApp;
import com.selsator.remoteinput.R;
import com.selsator.remoteinput.command.Command;
import com.selsator.remoteinput.command.CommandReceiver;
import com.selsator.remoteinput.command.CommandsV3;
import com.selsator.remoteinput.helper.DataHelper;

import java.util.ArrayList;
import java.util.Date;

public class DeviceDetection implements CommandReceiver {

    public static final int SCAN_INTERVAL_FAST = 5 * 1000;
    public static final int SCAN_INTERVAL_NORMAL = 10 * 1000;
    public static final int SCAN_INTERVAL_SLOW = 30 * 1000;

    /**
     * Marked volatile because the scan thread reads these flags while other threads write them.
     */
    private volatile boolean shouldScan = false;
    private volatile boolean isScanning = false;
    /**
     * Delay in milliseconds between scans. It is read at every sleep, so a change applies from the
     * next pass.
     */
    private int scanInterval = SCAN_INTERVAL_NORMAL;
    MobileApp app;

    public DeviceDetection(MobileApp app) {
        this.app = app;
    }

    public void startScanning() {
        shouldScan = true;
        app.getNetwork().addCommandReceiver(this);
        // If scanning restarts before an old loop has noticed shouldScan went false, that loop
        // simply keeps running and no second thread is created.
        if (!isScanning) {
            isScanning = true;
            scanThread();
        }
    }

    public void stopScanning() {
        app.getNetwork().removeCommandReceiver(this);
        shouldScan = false;
    }

    private void scanThread() {
        Thread scanThread = new Thread() {
            public void run() {
                try {
                    // The do-while always performs at least one scan, even if scanning was stopped
                    // before the thread ran.
                    do {
                        scan();
                        try {
                            sleep(scanInterval);
                        } catch (Exception ex) {}
                    } while (shouldScan);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Cleared only when the loop exits, which lets a later startScanning create a new
                // thread.
                isScanning = false;
            }
        };
        scanThread.start();
    }

    private void scan() {
        isScanning = true;
        try {
            String appIP = app.getNetwork().getCurrentIpAddress();
            // check if network available
            if (appIP == null) {
                // Without an address this pass sends nothing, and the loop tries again after the
                // interval.
                return;
            }
            // send broadcast reachable check
            Command broadcastCommand = Command.buildReachableCheck(appIP);
            app.getNetwork().sendCommand(broadcastCommand);
            // send reachable check to all known devices
            for (Device device : new ArrayList<>(app.getDevices().getDeviceList())) {
                Command deviceCommand = Command.buildReachableCheck(appIP,device.getIp());
                // Passing this as the callback makes onCommandSent report whether each check was
                // acknowledged.
                app.getNetwork().sendCommand(deviceCommand,this);
            }
        } catch (Exception ex) {
            Log.e("rcc","Device scan exception: " + ex.getMessage());
        }
    }

    /**
     * Handle commands
     */

    public boolean onCommandReceived(Command command) {
        try {
            // Index 1 holds the command group and index 2 the sub-command. Other groups, and any
            // exception, return false.
            switch (command.getData()[1]) {
                case CommandsV3.cmd_connection:
                    return handleConnectionCommand(command);
                case CommandsV3.cmd_get:
                    return handleGetCommand(command);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * An acknowledged command to a known device can make it available again. An unacknowledged one
     * adds six losses (i from 0 to 5), which alone goes past the limit of five in addCommandsLost,
     * so one missed check marks the device unavailable. Unknown destinations are skipped silently.
     */
    public void onCommandSent(Command command, Boolean wasAcknowledged) {
        // reset lost commands of device
        if (wasAcknowledged) {
            if (app.getDevices().getDeviceByIP(command.getDestination()) != null) {
                app.getDevices().getDeviceByIP(command.getDestination()).resetCommandsLost();
            }
        }
        // add lost commands to device
        else {
            for (int i = 0; i <= 5; i++) {
                try {
                    app.getDevices().getDeviceByIP(command.getDestination()).addCommandsLost();
                } catch (Exception ex) {}
            }
        }
    }

    public boolean handleConnectionCommand(Command command) {
        boolean handled = true;
        switch (command.getData()[2]) {
            case CommandsV3.cmd_connection_connect:
                Log.d("rcc","Received connect event");
                Log.d("rcc", app.getString(R.string.devicecs_pin_accepted));
                // Expects the source to be a known device; otherwise the exception is caught in
                // onCommandReceived, which returns false.
                app.getDevices().getDeviceByIP(command.getSource()).setConnecionStatus(ConnectionStatus.STATUS_CONNECTED);
                break;
            case CommandsV3.cmd_connection_disconnect:
                Log.d("rcc","Received disconnect event");
                Log.d("rcc", app.getString(R.string.devicecs_pin_refused));
                app.getDevices().getDeviceByIP(command.getSource()).disconnect(app);
                break;
            case CommandsV3.cmd_connection_protected:
                // Registers the device from its name first, so the lookup on the next line finds
                // it even if it was unknown.
                setServerName(command);
                app.getDevices().getDeviceByIP(command.getSource()).setPinProtected(true);
                app.getDevices().updadeDeviceList();
                // falls through, reported as not handled
            default:
                // nothing was handled
                handled = false;
                break;
        }
        return handled;
    }

    public boolean handleGetCommand(Command command) {
        boolean handled = true;
        switch (command.getData()[2]) {
            case CommandsV3.cmd_get_server_name:
                // Treated like discovery: known devices keep any name other than the placeholder,
                // and unknown ones are created.
                setServerName(command);
                app.getDevices().updadeDeviceList();
                break;
            default:
                // nothing was handled
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Getter and setter
     */

    private void setServerName (Command command) {
        try {
            // The name starts at index 3, after the group and sub-command bytes read at indices 1
            // and 2.
            String name = DataHelper.decodeUTF8(command.getData(),3);
            if (app.getDevices().getDeviceByIP(command.getSource()) != null) {
                // set default name from discovery to existing device
                app.getDevices().getDeviceByIP(command.getSource()).setDefaultName(name,app);
            } else {
                // create new device to be found in lists
                Device device = new Device(app.getContextActivity());
                device.setName(name);
                device.setIp(command.getSource());
                device.setLastSeen(new Date().getTime());
                app.getDevices().addDevice(device);
            }
        } catch (Exception ex) {
            Log.e("rcc","Unable to set device name from commmand");
        }
    }

    public boolean shouldScan() {
        return shouldScan;
    }

    public void setShouldScan(boolean shouldScan) {
        this.shouldScan = shouldScan;
    }

    public boolean isScanning() {
        return isScanning;
    }

    public void setScanning(boolean isScanning) {
        this.isScanning = isScanning;
    }

    public int getScanInterval() {
        return scanInterval;
    }

    public void setScanInterval(int scanInterval) {
        this.scanInterval = scanInterval;
    }
}
