/*
 * Keeps the app's list of known devices, with at most one entry per IP address, and passes change
 * notifications on to registered receivers. Each added device gets this registry as its
 * DeviceChangedReceiver, so a change reported by a device reaches onDevicesUpdated and then every
 * listener. It also tracks the IP of the current device. getPotentialCurrentDeviceIP chooses that
 * IP lazily from connection history and status, and caches it. getCurrentDevice resolves it and
 * starts a connection when the device is neither connected nor connecting.
 */
package com.selsator.remotecontrolcollection.device;

import android.util.Log;

import com.selsator.remotecontrolcollection.MobileApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Devices implements DeviceChangedReceiver{

    private String currentDeviceIP;

    private ArrayList<Device> deviceList = new ArrayList<>();
    private List<DeviceChangedReceiver> updateReceivers = new ArrayList<DeviceChangedReceiver>();

    /**
     * Null and already-registered receivers (by equals) are ignored. New receivers go to the
     * front, so the most recently added one is notified first.
     */
    public void addUpdateReceiver(DeviceChangedReceiver newReceiver) {
        if (newReceiver == null) {
            return;
        }
        if (!updateReceivers.contains(newReceiver)) {
            Log.d("rcc","Adding devicelist receiver");
            updateReceivers.add(0, newReceiver);
        }
    }

    public void removeUpdateReceiver(DeviceChangedReceiver newReceiver) {
        Log.d("rcc","Removing devicelist receiver");
        updateReceivers.remove(newReceiver);
    }

    public void notifyUpdateReceivers() {
        // Iterating a copy lets a receiver register or unregister during its callback without a
        // ConcurrentModificationException. A receiver that throws is logged, and the remaining
        // ones are still notified.
        for (DeviceChangedReceiver updateReceiver : new ArrayList<>(updateReceivers)) {
            try {
                if (updateReceiver == null) {
                    removeUpdateReceiver(updateReceiver);
                } else {
                    updateReceiver.onDevicesUpdated();
                }
            } catch (Exception ex) {
                Log.e("rcc", "Devicelist receiver can't be notified");
                ex.printStackTrace();
            }
        }
    }

    /**
     * A device already in the list (by equals) is skipped. Otherwise any entry with the same IP is
     * removed first, which keeps IPs unique, and the list is re-sorted so the new device takes its
     * place by last-seen time.
     */
    public void addDevice(Device newDevice) {
        if (!deviceList.contains(newDevice)) {

            Device deviceWithSameIp = getDeviceByIP(newDevice.getIp());
            if (deviceWithSameIp != null) {
                removeDevice(deviceWithSameIp);
            }

            // Hands the device this registry as its receiver, the path by which device-level
            // changes reach onDevicesUpdated.
            newDevice.setChangedReceiver(this);
            deviceList.add(newDevice);
            sortByLastSeen();
        }
    }

    public void removeDevice(Device device) {
        // Removes by IP lookup rather than by the given object, so an entry with the same IP is
        // removed even if it is a different instance.
        deviceList.remove(getDeviceByIP(device.getIp()));
    }

    public void updadeDeviceList() {
        notifyUpdateReceivers();
    }

    /**
     * Linear scan that returns the first match, or null when no device has this IP.
     */
    public Device getDeviceByIP(String ip) {
        for (Device d : deviceList) {
            if (d.getIp().equals(ip)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Builds a new list using exact string matches; it is empty when nothing matches.
     */
    public ArrayList<Device> getDevicesBySSID(String ssid) {
        ArrayList<Device> matchingdevices = new ArrayList<>();
        for (Device d : deviceList) {
            if (d.getLastSSID().equals(ssid)) {
                matchingdevices.add(d);
            }
        }
        return matchingdevices;
    }

    public ArrayList<Device> getDevicesByConnectionStatus(int status) {
        ArrayList<Device> matchingdevices = new ArrayList<>();
        for (Device d : deviceList) {
            if (d.getConnecionStatus() == status) {
                matchingdevices.add(d);
            }
        }
        return matchingdevices;
    }

    public ArrayList<Device> getAvailableDevices() {
        ArrayList<Device> matchingdevices = new ArrayList<>();
        for (Device d : deviceList) {
            // Only available or connected devices count as available.
            if (d.getConnecionStatus() == ConnectionStatus.STATUS_AVAILABLE) {
                matchingdevices.add(d);
            } else if (d.getConnecionStatus() == ConnectionStatus.STATUS_CONNECTED) {
                matchingdevices.add(d);
            }
        }
        return matchingdevices;
    }

    public void sortByLastConnected() {
        Collections.sort(deviceList, new Comparator<Device>() {
            @Override
            public int compare(Device ds1, Device ds2) {
                // Sorts newest connection first. For example, ds1=100 and ds2=200 gives -100 < 0,
                // so the result is 1 and ds1 goes after ds2.
                return ds1.getLastConnected() - ds2.getLastConnected() < 0 ? 1 :
                        ds1.getLastConnected() - ds2.getLastConnected() > 0 ? -1 : 0;
            }
        });
    }

    public void sortByLastSeen() {
        // devices seen within 30 seconds of each other are treated as equal
        Collections.sort(deviceList, new Comparator<Device>() {
            @Override
            public int compare(Device ds1, Device ds2) {
                // For example, lastSeen 100000 versus 40000 gives a difference of 60000 > 30000,
                // so the result is -1 and the first device sorts earlier. A difference of 20000
                // gives 0, and the stable Collections.sort keeps their existing relative order.
                return ds1.getLastSeen() - ds2.getLastSeen() < -30000 ? 1 :
                        ds1.getLastSeen() - ds2.getLastSeen() > 30000 ? -1 : 0;
            }
        });
    }

    public Device getLastConnectedDevice() {
        // Starting at -1 means any device with a time of 0 or more qualifies. Strict > keeps the
        // earliest index on ties. The result is null when the list is empty or no time exceeds -1.
        int index = -1;
        long highestTime = -1;
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).getLastConnected() > highestTime) {
                index = i;
                highestTime = deviceList.get(i).getLastConnected();
            }
        }
        if (index != -1) {
            return deviceList.get(index);
        }
        return null;
    }

    public Device getLastSeenDevice() {
        int index = -1;
        long highestTime = -1;
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).getLastSeen() > highestTime) {
                index = i;
                highestTime = deviceList.get(i).getLastSeen();
            }
        }
        if (index != -1) {
            return deviceList.get(index);
        }
        return null;
    }

    @Override
    public void onDevicesUpdated() {
        notifyUpdateReceivers();
    }

    /**
     * Returns the internal list itself, so callers that sort or modify it change the registry.
     */
    public ArrayList<Device> getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(ArrayList<Device> deviceList) {
        this.deviceList = deviceList;
    }

    /**
     * Returns null when no device has the resolved IP. The app is passed to connect to start the
     * connection.
     */
    public Device getCurrentDevice(MobileApp app) {
        if (currentDeviceIP == null) {
            currentDeviceIP = getPotentialCurrentDeviceIP();
        }
        Device currentDevice = getDeviceByIP(currentDeviceIP);
        if (currentDevice != null) {
            int connectionStatus = currentDevice.getConnecionStatus();
            if (connectionStatus != ConnectionStatus.STATUS_CONNECTED && connectionStatus != ConnectionStatus.STATUS_CONNECTING) {
                currentDevice.connect(app);
            }
        }
        return currentDevice;
    }

    /**
     * With nothing cached, the order is: an empty list returns null without caching; then the
     * last-connected device if it is available; then the available or connected device with the
     * highest lastConnected; then the last-seen device. For example, A (connected, 500) and B
     * (available, 300): A is not STATUS_AVAILABLE, both are in the available list, and A wins
     * because 500 > 300. The choice stays cached until setCurrentDeviceIP(null).
     */
    public String getPotentialCurrentDeviceIP() {
        if (currentDeviceIP == null) {
            if (deviceList.size() < 1) {
                return null;
            } else {
                Device currentDevice = getLastConnectedDevice();
                if (currentDevice.getConnecionStatus() == ConnectionStatus.STATUS_AVAILABLE) {
                    currentDeviceIP = currentDevice.getIp();
                    return currentDeviceIP;
                }
                ArrayList<Device> availableDevices = getAvailableDevices();
                if (availableDevices.size() > 0) {
                    long lastConnected = -1;
                    for (Device d : availableDevices) {
                        if (d.getLastConnected() > lastConnected) {
                            currentDeviceIP = d.getIp();
                            lastConnected = d.getLastConnected();
                        }
                    }
                    return currentDeviceIP;
                } else {
                    currentDeviceIP = getLastSeenDevice().getIp();
                }
            }
        }
        return currentDeviceIP;
    }

    public String getCurrentDeviceIP() {
        return currentDeviceIP;
    }
    public void setCurrentDevice(Device currentDevice) {
        setCurrentDeviceIP(currentDevice.getIp());
    }
    /**
     * Passing null clears the choice, so the next getPotentialCurrentDeviceIP call selects again.
     */
    public void setCurrentDeviceIP(String ip) {
        currentDeviceIP = ip;
        if (ip == null) {
            Log.d("rcc","Current device IP resetted");
        } else {
            Log.d("rcc","Current device IP set to " + ip);
        }
    }

}
