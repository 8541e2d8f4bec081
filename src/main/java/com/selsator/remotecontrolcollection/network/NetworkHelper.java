/*
 * Sends and receives remote-control commands for the app: outgoing commands go through TCPHelper
 * or UDPHelper depending on priority, and incoming TCP data comes back through processCommand.
 * initialize must run before any send, because it reads the phone's Wi-Fi address and creates both
 * transport helpers, which keep a back-reference to this object for counting. Received commands
 * update or register the sending Device and are then offered to the registered CommandReceivers.
 * Sends run on background threads, so the receiver list and the sent/received counters are touched
 * from several threads. Static helpers also report the current Wi-Fi SSID, open a URL in a browser
 * and fetch a URL over HTTP GET.
 */
package com.selsator.remotecontrolcollection.network;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandReceiver;
import com.selsator.remotecontrolcollection.device.Device;
import com.selsator.remotecontrolcollection.helper.DataHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NetworkHelper {
    /** The address of the reachable check: the broadcast address, unless the system property remote.broadcast.ip names another. */
    public static final String BROADCAST_IP = System.getProperty("remote.broadcast.ip", "255.255.255.255");

    /**
     * Wi-Fi address of this phone as dotted text, or null when Wi-Fi is not connected; used as the
     * source of outgoing commands that have none.
     */
    private String appIP;

    private long commandsSent = 0;
    private long commandsReceived = 0;

    /**
     * Newest receiver first, because addCommandReceiver inserts at index 0 and notification stops
     * at the first receiver that handles a command.
     */
    private List<CommandReceiver> commandReceivers = new ArrayList<>();

    private TCPHelper tcpHelper;
    private UDPHelper udpHelper;

    private MobileApp app;

    public NetworkHelper(MobileApp app) {
        this.app = app;
    }

    /**
     * Must be called before sending, since the helpers are null until then; the TCP helper also
     * starts the listener that feeds processCommand.
     */
    public void initialize() {
        appIP = getCurrentIpAddress();

        tcpHelper = new TCPHelper();
        tcpHelper.initialize(this);

        udpHelper = new UDPHelper();
        udpHelper.initialize(this);
    }

    public void addCommandReceiver(CommandReceiver newReceiver) {
        if (newReceiver == null) {
            return;
        }

        // A receiver already present keeps its position instead of moving to the front.
        if (!commandReceivers.contains(newReceiver)){
            Log.d("rcc","Adding command receiver");
            commandReceivers.add(0,newReceiver);
        }
    }

    public void removeCommandReceiver(CommandReceiver newReceiver) {
        Log.d("rcc","Removing command receiver");
        commandReceivers.remove(newReceiver);
    }

    public void notifyCommandReceivers(Command command) {
        notifyCommandReceivers(command, false);
    }

    /**
     * Walks receivers from newest to oldest; unless notifyAll is set, the first receiver returning
     * true ends the walk, so older receivers never see that command. A receiver that throws is
     * logged and skipped, and the walk goes on to the next one.
     */
    public void notifyCommandReceivers(Command command, boolean notifyAll) {
        for (CommandReceiver commandReceiver:commandReceivers) {
            try {
                boolean result = commandReceiver.onCommandReceived(command);
                if (!notifyAll && result) {
                    break;
                }
            } catch (Exception e) {
                Log.e("rcc","Command receiver can't be notified");
            }
        }
    }

    /**
     * Runs on the TCP listener thread for each connection; an empty payload is dropped without
     * counting or notifying.
     */
    public void processCommand(byte[] data, String sourceIP){
        if (data.length==0){
            return;
        }

        Command command = new Command(data);
        command.setSource(sourceIP);

        // Only a valid server address is recorded as a device; other senders still get counted and
        // dispatched below.
        if (Device.isValidServerIp(command.getSource())) {
            boolean isNewDevice = false;
            Device currentDevice = app.getDevices().getDeviceByIP(command.getSource());
            if (currentDevice == null) {
                isNewDevice = true;
                currentDevice = new Device(app.getContextActivity());
                currentDevice.setIp(command.getSource());
            }
            currentDevice.setLastSSID(getCurrentSsid(app));
            currentDevice.setLastSeen(new Date().getTime());
            currentDevice.resetCommandsLost();
            // The device list is rebuilt only when a device was created here; known devices are
            // updated in place.
            if (isNewDevice) {
                app.getDevices().updadeDeviceList();
            }
        }

        // Counted before notification, so a receiver that throws does not prevent the count.
        addCommandReceived();

        notifyCommandReceivers(command);
    }

    public void sendCommand(Command command) {
        sendCommand(command, false,null);
    }

    public boolean sendCommand(Command command, Boolean wait) {
        return sendCommand(command, wait,null);
    }

    public boolean sendCommand(Command command, CommandReceiver commandReceiver) {
        return  sendCommand(command, false, commandReceiver);
    }

    /**
     * Returns true as soon as the command is handed to a background thread, except in wait mode,
     * where it reflects the real send result. A null payload returns false, and any exception
     * while filling in the destination or source also returns false.
     */
    private boolean sendCommand(final Command command, Boolean wait, final CommandReceiver commandReceiver) {

        if (command.getData() == null){
            return false;
        }

        Boolean commandSentSuccesfully = false;

        try {
            // Without an explicit destination the command goes to the app's current device; no
            // known IP stops the send.
            if (command.getDestination() == null) {
                String currentDeviceIP = app.getDevices().getCurrentDevice(app).getIp();
                if (currentDeviceIP != null) {
                    command.setDestination(currentDeviceIP);
                } else {
                    Log.e("rcc","Can't send command, IP address not set");
                    return false;
                }
            }

            if (command.getSource() == null) {
                command.setSource(appIP);
            }

            // Callback mode: the send runs on its own thread and the outcome arrives later through
            // onCommandSent on that thread, not on the caller's.
            if (commandReceiver != null) {
                new Thread() {
                    @Override
                    public void run() {

                        final Boolean sendingResult = sendCommandMethod(command);

                        commandReceiver.onCommandSent(command, sendingResult);
                    }
                }.start();

                commandSentSuccesfully = true;
            } else if (wait) {
                ExecutorService service = Executors.newFixedThreadPool(1);
                Future<Boolean> commandSender = service.submit(new CommandSender(command));
                try {
                    commandSentSuccesfully = commandSender.get();
                } catch (Exception e) {
                    commandSentSuccesfully = false;
                }
                // A new single-thread pool is made per call and must be shut down, or its thread
                // would outlive the call.
                service.shutdownNow();
            } else {
                new Thread() {
                    @Override
                    public void run() {

                        sendCommandMethod(command);
                    }
                }.start();

                commandSentSuccesfully = true;
            }
        } catch (Exception e1) {
            commandSentSuccesfully = false;
        }
        return commandSentSuccesfully;
    }


    /**
     * Each command gets its own thread, so delivery order across the list is not guaranteed.
     */
    public void sendCommands(List<Command> commands, CommandReceiver commandReceiver) {
        for (Command command:commands) {
            sendCommand(command, commandReceiver);
        }
    }

    /**
     * Picks the transport and retry count from the priority; an unknown priority sends nothing and
     * returns false.
     */
    private boolean sendCommandMethod(Command command) {
        boolean sentSuccesfully = false;

        try {

            switch (command.getPriority()) {
                case Command.PRIORITY_LOW:
                    // single attempt over UDP
                    sentSuccesfully = udpHelper.sendCommand(command);
                    break;
                case Command.PRIORITY_MEDIUM:
                    // The counter counts attempts and is checked after each one, so with
                    // RETRIES_PRIORITY_MEDIUM = 2 the loop tries at most 3 times (counts 1, 2, 3).
                    byte tryCount1 = 0;
                    do {
                        sentSuccesfully = tcpHelper.sendCommand(command);
                        tryCount1++;
                    } while (!sentSuccesfully && tryCount1 <= TCPHelper.RETRIES_PRIORITY_MEDIUM);
                    break;
                case Command.PRIORITY_HIGH:
                    // Same scheme: with RETRIES_PRIORITY_HIGH = 5 there are at most 6 attempts.
                    byte tryCount2 = 0;
                    do {
                        sentSuccesfully = tcpHelper.sendCommand(command);
                        tryCount2++;
                    } while (!sentSuccesfully && tryCount2 <= TCPHelper.RETRIES_PRIORITY_HIGH);
                    break;
                case Command.PRIORITY_INDISPENSABLE:
                    // retry over TCP until the command has been sent
                    do {
                        sentSuccesfully = tcpHelper.sendCommand(command);
                    } while (!sentSuccesfully);
                    break;
            }
        } catch (Exception e) {
            sentSuccesfully = false;
        }

        return sentSuccesfully;
    }

    /**
     * Inner class so that the executor thread can call the enclosing sendCommandMethod; a null
     * command gives false.
     */
    public class CommandSender implements Callable<Boolean> {
        Command command;

        public CommandSender(Command command) {
            this.command = command;
        }

        @Override
        public Boolean call() throws Exception {

            Boolean sendingResult = false;
            if (command != null) {
                sendingResult = sendCommandMethod(command);
            }

            return sendingResult;
        }
    }

    /**
     * Connected means a Wi-Fi SSID could be read; mobile data alone counts as not connected.
     */
    public static boolean isConnectedToWiFi(Application application){
        String ssid = getCurrentSsid(application);
        if (ssid != null){
            return true;
        }
        return false;
    }

    public static String getCurrentSsid(Context context) {
        String ssid = null;

        // check if connected to a wifi network
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (nInfo != null && nInfo.isConnected()) {

            // get meta info of the wifi network
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();

            // get SSID of wifi network
            if(info != null) {
                ssid = info.getSSID();

                // The system reports the SSID wrapped in double quotes, so the quotes are stripped
                // and only the bare network name is returned.
                if (ssid.startsWith("\"") && ssid.endsWith("\"")){
                    ssid = ssid.substring(1, ssid.length()-1);
                }
            }
        }

        return ssid;
    }

    /**
     * Also overwrites the cached appIP, so calling it after a network change updates the source
     * used for outgoing commands.
     */
    public String getCurrentIpAddress() {
        NetworkInfo networkInfo = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnected()) {

            WifiManager myWifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
            // WifiInfo gives the address as an int, which Formatter turns into dotted decimal
            // text.
            int myIp = myWifiInfo.getIpAddress();
            appIP = Formatter.formatIpAddress(myIp);
        } else {
            appIP = null;
        }
        return appIP;
    }

    public static void openWebsite(String url, Activity activity) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        activity.startActivity(i);
    }

    /**
     * Returns the whole response body as text, or null on any failure to connect or read; only
     * closing the stream can throw IOException. Waits up to 15 s to connect and 10 s between
     * reads.
     */
    public static String getWebRequest(String requestUrl) throws IOException
    {
        InputStream is = null;

        try {
            URL url = new URL(requestUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            is = conn.getInputStream();

            String responseString = DataHelper.inputStreamToString(is);
            return responseString;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
        finally {
            // Makes sure that the InputStream is closed after the app is
            // finished using it.
            if (is != null) {
                is.close();
            }
        }
    }

    public String getAppIP() {
        return appIP;
    }

    public void setAppIP(String appIP) {
        this.appIP = appIP;
    }

    public List<CommandReceiver> getCommandReceivers() {
        return commandReceivers;
    }

    public void setCommandReceivers(List<CommandReceiver> commandReceivers) {
        this.commandReceivers = commandReceivers;
    }

    public TCPHelper getTcpHelper() {
        return tcpHelper;
    }

    public void setTcpHelper(TCPHelper tcpHelper) {
        this.tcpHelper = tcpHelper;
    }

    public UDPHelper getUdpHelper() {
        return udpHelper;
    }

    public void setUdpHelper(UDPHelper udpHelper) {
        this.udpHelper = udpHelper;
    }

    /**
     * Stops at Long.MAX_VALUE instead of wrapping to a negative count; addCommandReceived below
     * works the same way.
     */
    public void addCommandSent() {
        if (this.commandsSent < Long.MAX_VALUE) {
            this.commandsSent++;
        }
    }

    public long getCommandsSent() {
        return commandsSent;
    }

    public void setCommandsSent(long commandsSent) {
        this.commandsSent = commandsSent;
    }

    public void addCommandReceived() {
        if (this.commandsReceived < Long.MAX_VALUE) {
            this.commandsReceived++;
        }
    }

    public long getCommandsReceived() {
        return commandsReceived;
    }

    public void setCommandsReceived(long commandsReceived) {
        this.commandsReceived = commandsReceived;
    }
}
