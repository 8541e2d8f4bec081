/*
 * Receives commands over TCP on a background thread and hands each payload to
 * NetworkHelper.processCommand. Each connection carries one command: the stream is read to its
 * end, the connection is closed and the data is dispatched. The volatile flags shouldListen and
 * isListening are shared between callers and the listener thread. stopListening only sets a flag,
 * and the loop notices it after at most one accept timeout.
 */
package com.selsator.remotecontrolcollection.network;

import android.util.Log;

import com.selsator.remotecontrolcollection.helper.DataHelper;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TCPListener {

    private int port;
    /**
     * Accept timeout in milliseconds; it also bounds how long a stop request takes to take effect.
     */
    private int timeout=1500;

    private volatile boolean isListening = false;
    private volatile boolean shouldListen = true;

    private NetworkHelper network;

    public TCPListener(int port, NetworkHelper network) {
        this.port = port;

        this.network = network;
    }

    /**
     * Clearing a pending stop is enough when the thread is still running; a new thread starts only
     * when none is listening.
     */
    public void startListening() {
        shouldListen = true;
        if (!isListening) {
            isListening = true;
            listenThread();
        }
    }

    public void stopListening() {
        shouldListen = false;
    }

    private void listenThread() {
        new Thread() {
            public void run() {
                try {

                    do {
                        listen();
                        try {
                            sleep(1000);
                        } catch (Exception e) {

                        }
                    }
                    while (shouldListen && !isListening);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Each pass opens a fresh ServerSocket on the port, waits up to timeout ms for one client,
     * then closes the socket, so shouldListen is checked again at least every 1500 ms by default.
     */
    private void listen() {

        isListening = true;
        Log.d("rcc", "TCP listener has been started at port "+port);

        do {
            try {

                // If the port cannot be bound, the outer catch logs it and the loop tries again
                // straight away while shouldListen holds.
                ServerSocket taskReceiveCommandSocket = new ServerSocket(port);

                Socket client = null;
                try {
                    taskReceiveCommandSocket.setSoTimeout(timeout);
                    client = taskReceiveCommandSocket.accept();

                    // InetAddress.toString puts a slash before the literal address, which is
                    // removed to leave plain dotted text.
                    String sourceIP = client.getInetAddress().toString().replace("/","");

                    InputStream in_stream = client.getInputStream();
                    byte[] data = DataHelper.inputStreamToByte(in_stream);

                    try {
                        client.close();
                    } catch (Exception e2) {

                    }

                    // Processing happens on this listener thread, so no other connection is
                    // accepted until all receivers have returned.
                    network.processCommand(data, sourceIP);

                } catch (SocketTimeoutException e2) {
                    // accept() timed out
                } catch (Exception e2) {
                    // the data couldn't be read or processed
                    Log.e("rcc", "TCP listener couldn't receive a command: " + e2.getMessage());
                    try {
                        if (client != null) {
                            client.close();
                        }
                    } catch (Exception e4) {
                    }
                }

                try {
                    taskReceiveCommandSocket.close();
                } catch (Exception e3) {

                }

                isListening = true;
            } catch (Exception e) {
                //Server exception
                Log.e("rcc", "TCP listener exception: "+ e.getMessage());
            }
        } while (shouldListen);

        Log.e("rcc", "TCP listener at port "+port+" has stopped listening");

        isListening = false;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isListening() {
        return isListening;
    }

    public void setListening(boolean isListening) {
        this.isListening = isListening;
    }

    public boolean getShouldListen() {
        return shouldListen;
    }

    public void setShouldListen(boolean shouldListen) {
        this.shouldListen = shouldListen;
    }
}
