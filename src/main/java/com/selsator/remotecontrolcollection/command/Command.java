/*
 * Holds one outgoing message: a raw byte payload, a priority and an optional source and
 * destination. Payloads can be given as UTF-8 text, as raw bytes, or as a header joined to a body.
 * The static factories build the reachability probe that is handed to the network layer.
 */
package com.selsator.remotecontrolcollection.command;

import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.network.NetworkHelper;

public class Command {

    /**
     * Levels 0 to 3 in the declared order; setPriority stores any byte without a range check.
     */
    public static final byte PRIORITY_LOW = 0;
    public static final byte PRIORITY_MEDIUM = 1;
    public static final byte PRIORITY_HIGH = 2;
    public static final byte PRIORITY_INDISPENSABLE = 3;

    /**
     * Null after the no-argument constructor, so senders check for null or empty data before
     * sending.
     */
    private byte[] data;
    private byte priority = PRIORITY_MEDIUM;
    private String source = null;
    private String destination = null;

    public Command() {

    }

    public Command(String data) {
        this.data = DataHelper.encodeUTF8(data);
    }

    public Command(byte[] data) {
        this.data = data;
    }

    /**
     * Header bytes come first, e.g. a three-byte header and an eight-byte body give an eleven-byte
     * payload.
     */
    public Command(byte[] header, byte[] data) {
        this.data = DataHelper.concatenateByteArrays(header, data);
    }

    public static Command buildReachableCheck(String appIP, String deviceIP) {
        // Starts from the broadcast probe, then swaps its low priority for high and its broadcast
        // destination for the given device; the payload is unchanged.
        Command command = buildReachableCheck(appIP);
        command.setPriority(PRIORITY_HIGH);
        command.setDestination(deviceIP);
        return command;
    }

    /**
     * Payload is [127, 10, 0] followed by the UTF-8 bytes of appIP; the destination is
     * NetworkHelper.BROADCAST_IP.
     */
    public static Command buildReachableCheck(String appIP) {
        byte[] data = CommandsV3.buildCommand(CommandsV3.cmd_connection, CommandsV3.cmd_connection_reachable);
        byte[] ip = DataHelper.encodeUTF8(appIP);
        Command command = new Command(data, ip);
        command.setPriority(PRIORITY_LOW);
        command.setDestination(NetworkHelper.BROADCAST_IP);
        return command;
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
