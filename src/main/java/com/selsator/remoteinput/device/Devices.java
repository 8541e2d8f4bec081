/*
 * Keeps the app's list of known devices, which of them is current, and the listeners to tell when
 * devices change. Each added device gets this object as its change receiver, so its updates reach
 * onDevicesUpdated and are passed to every registered listener. A device's IP is its key: adding a
 * device drops any earlier device with the same IP, and lookups go by IP. The current device IP is
 * guessed once from connection and sighting times, then cached until setCurrentDeviceIP changes
 * it.
 */
package com.selsator.remoteinput.device;

import android.util.Log;

import com.selsator.remoteinput.MobileApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Devices implements DeviceChangedReceiver {

    /**
     * Kept sorted most recently seen first by addDevice; the same list object is handed out by
     * getDeviceList, so outside sorting or editing changes it here too.
     */
    private ArrayList<Device> deviceList = new ArrayList<>();
    /**
     * Cached choice of current device; null means none chosen yet, which makes the next lookup
     * guess again.
     */
    private String currentDeviceIP;
    /**
     * Newest receivers sit at the front, so they are notified first.
     */
    private List<DeviceChangedReceiver> updateReceivers = new ArrayList<>();

    public Devices(){

    }

    /*
*       Update handling
*/

    public void addUpdateReceiver(DeviceChangedReceiver newReceiver){
        // Null and duplicate receivers are ignored, so adding the same receiver twice still
        // notifies it only once per update.
        if (newReceiver != null && !updateReceivers.contains(newReceiver)) {
            Log.d("rcc", "Adding devicelist receiver");
            updateReceivers.add(0, newReceiver);
        }
    }

    public void removeUpdateReceiver(DeviceChangedReceiver newReceiver){
        Log.d("rcc", "Removing devicelist receiver");
        updateReceivers.remove(newReceiver);
    }

    public void notifyUpdateReceivers(){
        // Iterates over a copy so a receiver that registers or unregisters during its callback
        // does not cause a ConcurrentModificationException on the live list.
        for (DeviceChangedReceiver updateReceiver : new ArrayList<>(updateReceivers)) {
            try {
                if(updateReceiver != null) {
                    updateReceiver.onDevicesUpdated();
                } else {
                    removeUpdateReceiver(updateReceiver);
                }
            } catch (Exception e) {
                Log.e("rcc", "Devicelist receiver can't be notified");
                e.printStackTrace();
            }
        }
    }

    /*
*       Handling
*/

    public void addDevice(Device newDevice){
        // A device that is not already in the list still replaces one with the same IP; the new
        // object is kept and the old one dropped.
        if(!deviceList.contains(newDevice)){

            Device deviceWithSameIp = getDeviceByIP(newDevice.getIp());
            if(deviceWithSameIp != null){ // this device is already known
                removeDevice(deviceWithSameIp);
            }

            newDevice.setChangedReceiver(this);
            // Adding does not notify receivers; callers that show the list refresh it themselves.
            deviceList.add(newDevice);

            sortByLastSeen();
        }
    }

    public void removeDevice(Device device){
        // Goes by IP rather than object identity, so it removes the first listed device sharing
        // the given device's IP.
        deviceList.remove(getDeviceByIP(device.getIp()));
    }

    public void updadeDeviceList(){
        notifyUpdateReceivers();
    }

    public Device getDeviceByIP(String ip){
        for(Device device: deviceList){
            // Returns the first match in list order; a null ip matches nothing and gives null.
            if(device.getIp().equals(ip)){
                return device;
            }
        }
        return null;
    }

    public ArrayList<Device> getDevicesBySSID(String ssid){
        ArrayList<Device> matchingdevices = new ArrayList<>();
        for(Device device: deviceList){
            if(device.getLastSSID().equals(ssid)){
                matchingdevices.add(device);
            }
        }
        return matchingdevices;
    }

    public ArrayList<Device> getDevicesByConnectionStatus(int status){
        ArrayList<Device> matchingdevices = new ArrayList<>();
        for(Device device: deviceList){
            if(device.getConnecionStatus() == status){
                matchingdevices.add(device);
            }
        }
        return matchingdevices;
    }

    public ArrayList<Device> getAvailableDevices(){
        ArrayList<Device> matchingdevices = new ArrayList<>();
        for(Device device: deviceList){
            // Only available and connected devices count as available here.
            if(device.getConnecionStatus() == ConnectionStatus.STATUS_AVAILABLE){
                matchingdevices.add(device);
            } else if (device.getConnecionStatus() == ConnectionStatus.STATUS_CONNECTED) {
                matchingdevices.add(device);
            }
        }
        return matchingdevices;
    }

    public void sortByLastConnected(){
        Collections.sort(this.deviceList, new Comparator<Device>(){
            @Override
            public int compare(Device obj1, Device obj2) {
                // Sorts newest connection first: for times 5000 and 2000 the difference is 3000,
                // so the comparator returns -1 and the 5000 device comes first.
                return ((obj1.getLastConnected()-obj2.getLastConnected()) < 0 ? 1 : (obj1.getLastConnected()-obj2.getLastConnected()) > 0 ? -1 : 0);
            }
        });
    }

    public void sortByLastSeen(){
        Collections.sort(this.deviceList, new Comparator<Device>(){
            @Override
            public int compare(Device obj1, Device obj2) {
                // Sorts newest sighting first, but sightings within 30000 of each other compare
                // equal: 100000 vs 80000 gives 0 and keeps their order, while 100000 vs 50000
                // gives -1.
                return ((obj1.getLastSeen() - obj2.getLastSeen()) < -30000 ? 1 : (obj1.getLastSeen() - obj2.getLastSeen()) > 30000 ? -1 : 0);
            }
        });
    }

    public Device getLastConnectedDevice(){
        // Starting at -1 lets any device with a time of zero or more win; the strict comparison
        // keeps the earliest-listed device on ties, and an empty list returns null.
        int lastConnectedDeviceIndex = -1;
        long lastConnectedDeviceTime = -1;
        for(int i = 0; i < deviceList.size(); i++){
            if(deviceList.get(i).getLastConnected() > lastConnectedDeviceTime){
                lastConnectedDeviceIndex = i;
                lastConnectedDeviceTime = deviceList.get(i).getLastConnected();
            }
        }

        if(lastConnectedDeviceIndex != -1){
            return deviceList.get(lastConnectedDeviceIndex);
        }
        return null;
    }

    public Device getLastSeenDevice(){
        int lastSeenDeviceIndex = -1;
        long lastSeenDeviceTime = -1;
        for(int i = 0; i < deviceList.size(); i++){
            if(deviceList.get(i).getLastSeen() > lastSeenDeviceTime){
                lastSeenDeviceIndex = i;
                lastSeenDeviceTime = deviceList.get(i).getLastSeen();
            }
        }

        if(lastSeenDeviceIndex != -1){
            return deviceList.get(lastSeenDeviceIndex);
        }
        return null;
    }

    @Override
    public void onDevicesUpdated() {
        notifyUpdateReceivers();
    }

    /*
*       Getter and Setter
*/

    public ArrayList<Device> getDeviceList() {
        return deviceList;
    }

    /**
     * The given devices are not registered with this object as their change receiver here, unlike
     * in addDevice.
     */
    public void setDeviceList(ArrayList<Device> deviceList) {
        this.deviceList = deviceList;
    }

    /**
     * The current IP is resolved lazily on first use. A device that is neither connected nor
     * connecting is asked to connect.
     */
    public Device getCurrentDevice(MobileApp app){
        if(currentDeviceIP == null){
            currentDeviceIP = getPotentialCurrentDeviceIP();
        }
        // A null cached IP, as after an empty list, matches no device, so null is returned and no
        // connection starts.
        Device currentDevice =  getDeviceByIP(currentDeviceIP);

        if (currentDevice != null) {
            int deviceStatus = currentDevice.getConnecionStatus();
            if(deviceStatus != ConnectionStatus.STATUS_CONNECTED && deviceStatus != ConnectionStatus.STATUS_CONNECTING){
                currentDevice.connect(app);
            }
        }

        return currentDevice;
    }

    /**
     * The guess is stored in currentDeviceIP, so later calls return it unchanged until
     * setCurrentDeviceIP resets it. Fallback order: the last connected device if it is available,
     * then the most recently connected available device, then the most recently seen device.
     */
    public String getPotentialCurrentDeviceIP(){
        if(currentDeviceIP == null){ // no current device has been chosen yet

            if(deviceList.size() < 1){ // this is probably the first start of the app and no device is stored
                // Returns without caching, so the guess is retried once devices exist.
                return null;
            } else {

                Device currentDevice = getLastConnectedDevice();
                if (currentDevice.getConnecionStatus() == ConnectionStatus.STATUS_AVAILABLE) { // this device is our best guess for the current device
                    currentDeviceIP = currentDevice.getIp();
                    return currentDeviceIP;

                } else { // this device ins't the best guess at the current device

                    ArrayList<Device> availableDevices = getAvailableDevices(); // get all devices that are pingable/available
                    if (availableDevices.size() > 0) { // theres a device that is currently available

                        long newestDateTime = -1;
                        // Picks the highest lastConnected among available and connected devices;
                        // on equal times the first one listed wins.
                        for (Device device : availableDevices) {
                            if (device.getLastConnected() > newestDateTime) { // this device was connected more recently
                                currentDeviceIP = device.getIp();
                                newestDateTime = device.getLastConnected();
                            }
                        }
                        return currentDeviceIP;

                    } else { // no currently available device was found, get latest seen
                        Device lastSeenDevice;
                        lastSeenDevice = getLastSeenDevice();
                        currentDeviceIP = lastSeenDevice.getIp();
                    }
                }
            }
        }
        return currentDeviceIP;
    }

    public String getCurrentDeviceIP() {
        return currentDeviceIP;
    }

    public void setCurrentDevice(Device currentDevice) {
        // The device must be non-null, since its IP is read directly.
        setCurrentDeviceIP(currentDevice.getIp());
    }

    public void setCurrentDeviceIP(String currentDeviceIP) {
        this.currentDeviceIP = currentDeviceIP;
        // Passing null clears the choice so the next getCurrentDevice call guesses again.
        if(currentDeviceIP == null){
            Log.d("rcc", "Current device IP resetted");
        } else {
            Log.d("rcc", "Current device IP set to " + currentDeviceIP);
        }
    }
}
