/*
 * Sends each command over a new TCP connection to PORT on its destination. It also owns the
 * listener that receives incoming commands on PORT_DATA, which initialize starts.
 */
package com.selsator.remoteinput.network;

import android.util.Log;

import com.selsator.remoteinput.command.Command;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TCPHelper {

	public static final int PORT = 1925;
	public final static int PORT_DATA = 1927;
	/**
	 * Connect timeout in milliseconds for sendCommand.
	 */
	public static final int SEND_TIMEOUT = 1000;
	public static final int RECEIVE_TIMEOUT = 2000;
	/**
	 * Extra attempts after the first, read by NetworkHelper.sendCommandMethod.
	 */
	public static final int RETRIES_PRIORITY_HIGH = 5;
	public static final int RETRIES_PRIORITY_MEDIUM = 2;

	private TCPListener tcpListener;
	private NetworkHelper network;

	public void initialize(NetworkHelper network) {
		Log.d("rcc", "Initializing TCP");
		this.network = network;
		startTCPListener();
	}

	/**
	 * The listener is created once and reused. Calling this after a stop clears the stop flag, and
	 * a new thread starts only if the old one has already finished.
	 */
	public void startTCPListener() {
		if (tcpListener == null) {
			tcpListener = new TCPListener(PORT_DATA, network);
		}
		// also keeps a listener that is still running after a stop
		tcpListener.startListening();
	}

	/**
	 * Works only after initialize has created the listener. The listener stops after its current
	 * accept returns or times out.
	 */
	public void stopTCPListener() {
		tcpListener.stopListening();
	}

	public boolean isListeing() {
		return tcpListener.isListening();
	}

	/**
	 * success means the bytes were written without an exception, not that the receiver handled
	 * them. Every attempt, failed or not, increments the sent counter.
	 */
	public boolean sendCommand(Command command) {
		boolean success = false;

		try {
			InetAddress serverAddr = InetAddress.getByName(command
					.getDestination());
			Socket socket = new Socket();
			socket.setSendBufferSize(1024);

			try {
				// Waits up to SEND_TIMEOUT ms to connect, and the finally block closes the socket
				// on both paths.
				socket.connect(new InetSocketAddress(serverAddr, PORT), SEND_TIMEOUT);
				// send command
				OutputStream out = socket.getOutputStream();
				DataOutputStream dos = new DataOutputStream(out);

				dos.write(command.getData());
				success = true;
			} catch (Exception e) {
				success = false;
			} finally {
				socket.close();
			}

		} catch (Exception e) {
			success = false;
		}

		network.addCommandSent();
		return success;
	}

}
