/*
 * Sends commands as single UDP datagrams to PORT on the destination host, which NetworkHelper uses
 * for low-priority commands. initialize must run first, because it stores the NetworkHelper whose
 * sent counter each attempt updates.
 */
package com.selsator.remotecontrolcollection.network;

import android.util.Log;

import com.selsator.remotecontrolcollection.command.Command;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPHelper {

    public static final int PORT = 1926;

    public static final int SEND_TIMEOUT = 500;

    private NetworkHelper network;

    public void initialize(NetworkHelper network) {
        Log.d("rcc","Initializing UDP");

        this.network = network;
        startUDPListener();
    }

    public void startUDPListener() {

    }

    /**
     * True only means the datagram was handed to a fresh socket; UDP gives no delivery
     * confirmation. The socket is closed even if the send fails, and every attempt is counted.
     */
    public boolean sendCommand(Command command) {
        boolean success = false;
        try {
            InetAddress serverAddr = InetAddress.getByName(command.getDestination());

            DatagramPacket dgram = new DatagramPacket(command.getData(), command.getData().length, serverAddr, PORT);

            DatagramSocket datagramSocket = new DatagramSocket();
            try {
                datagramSocket.setSoTimeout(SEND_TIMEOUT);
                datagramSocket.send(dgram);
            } finally {
                datagramSocket.close();
            }

            success = true;
        } catch (Exception e) {
            success = false;
        }

        network.addCommandSent();
        return success;
    }
}
