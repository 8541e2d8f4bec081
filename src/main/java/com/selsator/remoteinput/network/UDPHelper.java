/*
 * Sends low-priority commands as single UDP datagrams to PORT on their destination and counts each
 * attempt in NetworkHelper.
 */
package com.selsator.remoteinput.network;

import android.util.Log;

import com.selsator.remoteinput.command.Command;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPHelper {

	public static final int SEND_TIMEOUT = 500;

	public static final int PORT = 1926;

	private NetworkHelper network;

	public void initialize(NetworkHelper network) {
		Log.d("rcc", "Initializing UDP");
		this.network = network;
		startUDPListener();
	}

	public void startUDPListener() {
	}

	/**
	 * success means send returned without an exception; UDP gives no delivery confirmation. Each
	 * call increments the shared sent counter, whether or not it worked.
	 */
	public boolean sendCommand(Command command) {

		boolean success = false;
		try {
			// open UDP socket
			InetAddress address = InetAddress.getByName(command
					.getDestination());
			// The whole payload goes in one datagram, so its size is limited by what one UDP
			// datagram can carry.
			DatagramPacket packet = new DatagramPacket(command.getData(),
					command.getData().length, address, PORT);
			DatagramSocket socket = new DatagramSocket();
			try {
				socket.setSoTimeout(SEND_TIMEOUT);
				socket.send(packet);
			} finally {
				socket.close();
			}
			success = true;
		} catch (Exception e) {
			success = false;
		}
		network.addCommandSent();
		return success;
	}
}
