/*
 * Finds servers on the network and turns their replies into Device updates. startScanning
 * registers this object as a command receiver and starts one background loop. Each pass sends a
 * general reachability check from the local address plus one check per known device, then sleeps
 * for scanInterval. Replies arrive through onCommandReceived, which dispatches on byte 1 and then
 * byte 2 of the data. Send results arrive through onCommandSent and feed each device's
 * lost-command counter.
 */
package com.selsator.remotecontrolcollection.device;

import android.util.Log;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandReceiver;
import com.selsator.remotecontrolcollection.command.CommandsV3;
import com.selsator.remotecontrolcollection.helper.DataHelper;

import java.util.ArrayList;
import java.util.Date;

public class DeviceDetection implements CommandReceiver {

    public static final int SCAN_INTERVAL_NORMAL = 10 * 1000;
    public static final int SCAN_INTERVAL_FAST = 5 * 1000;
    public static final int SCAN_INTERVAL_SLOW = 30 * 1000;

    /**
     * Volatile because the scanning thread reads these while other threads set them.
     */
    private volatile boolean shouldScan = false;
    private volatile boolean isScanning = false;
    private int scanInterval = SCAN_INTERVAL_NORMAL;
    MobileApp app;

    public DeviceDetection(MobileApp app) {
        this.app = app;
    }

    public void startScanning() {
        shouldScan = true;
        app.getNetwork().addCommandReceiver(this);
        // A thread is started only if none is running; a second call only sets the flag and calls
        // addCommandReceiver again.
        if (!isScanning) {
            isScanning = true;
            scanThread();
        }
    }

    public void stopScanning() {
        app.getNetwork().removeCommandReceiver(this);
        // The loop is not interrupted. It finishes its current sleep, up to scanInterval (30 s
        // with SCAN_INTERVAL_SLOW), before checking shouldScan and exiting.
        shouldScan = false;
    }

    private void scanThread() {
        Thread scanningThread = new Thread() {
            @Override
            public void run() {
                try {
                    // The do-while scans at least once, even if stopScanning has already run. If
                    // startScanning sets the flag again before the check, the same thread carries
                    // on.
                    do {
                        scan();
                        try {
                            sleep(scanInterval);
                        } catch (Exception ex) {
                        }
                    }
                    while (shouldScan);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Cleared when the thread ends, so a later startScanning can start a new one.
                isScanning = false;
            }
        };
        scanningThread.start();
    }

    private void scan() {
        isScanning = true;
        try {
            String localIpAddress = app.getNetwork().getCurrentIpAddress();
            if (localIpAddress != null) {
                Command discoveryCommand = Command.buildReachableCheck(localIpAddress);
                app.getNetwork().sendCommand(discoveryCommand);

                // Iterates a copy, so the device list can change, for example when replies add
                // devices, without disturbing this loop.
                for (Device device : new ArrayList<>(app.getDevices().getDeviceList())) {

                    Command deviceCommand = Command.buildReachableCheck(localIpAddress,device.getIp());
                    app.getNetwork().sendCommand(deviceCommand, this);
                }
            }

        } catch (Exception ex) {
            Log.e("rcc", "Device scan exception: " + ex.getMessage());
        }
    }

    @Override
    public boolean onCommandReceived(Command command) {
        try {
            byte[] data = command.getData();
            // Data too short for index 1 or 2 throws, and the catch turns that into not handled.
            switch (data[1]) {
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

    @Override
    public void onCommandSent(Command command, Boolean success) {
        if (success) {
            if (app.getDevices().getDeviceByIP(command.getDestination()) != null) {
                app.getDevices().getDeviceByIP(command.getDestination()).resetCommandsLost();
            }
        } else {
            // x runs from 0 to 5, so one failed send counts as six losses. With the greater-than-5
            // check in addCommandsLost, this marks the device unavailable at once. An unknown
            // destination throws inside the try and is ignored.
            for(int x = 0; x <=5; x++){
                try {
                    app.getDevices().getDeviceByIP(command.getDestination()).addCommandsLost();
                } catch (Exception ex) {

                }
            }

        }
    }

    public boolean handleConnectionCommand(Command command) {
        byte[] data = command.getData();
        boolean handled = false;
        switch (data[2]) {
            case CommandsV3.cmd_connection_protected:
                // Pin protected server, reported as not handled
                setServerName(command);
                // Relies on setServerName having just found or created the device for this source.
                // If it did not, the exception reaches onCommandReceived and the command is
                // reported as not handled.
                app.getDevices().getDeviceByIP(command.getSource()).setPinProtected(true);
                app.getDevices().updadeDeviceList();
                break;
            case CommandsV3.cmd_connection_connect:
                Log.d("rcc", "Received connect event");
                Log.d("rcc", app.getString(R.string.devicecs_pin_accepted));
                // A missing source device throws here in the same way.
                app.getDevices().getDeviceByIP(command.getSource()).setConnecionStatus(ConnectionStatus.STATUS_CONNECTED);
                handled = true;
                break;
            case CommandsV3.cmd_connection_disconnect:
                Log.d("rcc", "Received disconnect event");
                Log.d("rcc", app.getString(R.string.devicecs_pin_refused));
                // Goes through disconnect, which only sends a disconnect command back when the
                // device was connected or authenticating.
                app.getDevices().getDeviceByIP(command.getSource()).disconnect(app);
                handled = true;
                break;
        }
        return handled;
    }



    public boolean handleGetCommand(Command command) {
        byte[] data = command.getData();
        boolean handled = false;
        switch (data[2]) {
            case CommandsV3.cmd_get_server_name:
                setServerName(command);
                app.getDevices().updadeDeviceList();
                handled = true;
                break;
        }
        return handled;
    }

    private void setServerName(Command command) {
        try {
            // The name is the UTF-8 payload starting at byte 3, after the three header bytes.
            String name = DataHelper.decodeUTF8(command.getData(), 3);
            if (app.getDevices().getDeviceByIP(command.getSource()) != null) {
                app.getDevices().getDeviceByIP(command.getSource()).setDefaultName(name, app);
            } else {
                // An unknown source becomes a new Device with the reported name and the current
                // time as last seen.
                Device device = new Device(app.getContextActivity());
                device.setName(name);
                device.setIp(command.getSource());
                device.setLastSeen(new Date().getTime());
                app.getDevices().addDevice(device);
            }
        } catch (Exception ex) {
            Log.e("rcc", "Unable to set device name from commmand");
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
