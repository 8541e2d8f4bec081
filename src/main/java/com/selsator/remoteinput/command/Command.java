/*
 * Wraps a byte payload with a priority and optional source and destination addresses, as the unit
 * handed to the network layer. Constructors take raw bytes, a UTF-8 string, or a command header
 * joined to data, and every constructor defaults to medium priority. The one-argument
 * buildReachableCheck builds the connection-reachable probe for the broadcast address at low
 * priority. The two-argument form reuses it, then raises the priority and narrows the destination
 * to one device.
 */
package com.selsator.remoteinput.command;

import com.selsator.remoteinput.helper.DataHelper;
import com.selsator.remoteinput.network.NetworkHelper;

public class Command {

    /**
     * Priorities run from 0 to 3, but nothing in this class checks or orders them, so setPriority
     * accepts any byte.
     */
    public static final byte PRIORITY_LOW = 0,
            PRIORITY_MEDIUM = 1,
            PRIORITY_HIGH = 2,
            PRIORITY_INDISPENSABLE = 3;

    /**
     * This stays null after the no-argument constructor; CommandDetection treats null or empty
     * data as "nothing to send".
     */
    private byte[] data;
    private byte priority;
    private String source = null, destination = null;

    public Command(){
        priority = PRIORITY_MEDIUM;
    }

    public Command(String data) {
        this.data = DataHelper.encodeUTF8(data);
        priority = PRIORITY_MEDIUM;
    }

    public Command(byte[] data) {
        this.data = data;
        priority = PRIORITY_MEDIUM;
    }

    public Command(byte[] command, byte[] data) {
        // Header bytes come first. For example, a three-byte CommandsV3 header is followed by the
        // UTF-8 bytes of the IP string.
        this.data = DataHelper.concatenateByteArrays(command, data);
        priority = PRIORITY_MEDIUM;
    }

    public static Command buildReachableCheck(String appIP, String deviceIP){
        // Same check, but sent directly to a single device
        Command reachableCheckCommand = buildReachableCheck(appIP);
        reachableCheckCommand.setPriority(PRIORITY_HIGH);
        reachableCheckCommand.setDestination(deviceIP);
        return reachableCheckCommand;
    }

    public static Command buildReachableCheck(String localIp){
        // We are looking for any server, so send to NetworkHelper.BROADCAST_IP to reach all devices.
        byte[] command = CommandsV3.buildCommand(CommandsV3.cmd_connection, CommandsV3.cmd_connection_reachable);
        // The sender's own IP goes in the payload, so a device that receives the broadcast can
        // tell where to answer.
        byte[] data = DataHelper.encodeUTF8(localIp);
        Command reachableCheckCommand = new Command(command, data);
        reachableCheckCommand.setPriority(PRIORITY_LOW);
        reachableCheckCommand.setDestination(NetworkHelper.BROADCAST_IP);
        return reachableCheckCommand;
    }

    public byte[] getData() {
        return data;
    }

    public String getDataAsString() {
        return DataHelper.decodeUTF8(data);
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setData(String data) {
        this.data = DataHelper.encodeUTF8(data);
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

}
