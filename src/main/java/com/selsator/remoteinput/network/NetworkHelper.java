/*
 * Routes commands between this app and remote devices. processCommand turns bytes from the TCP
 * listener into a Command, records the sending device and hands the command to registered
 * receivers. The sendCommand overloads fill in the destination and source, then pass the command
 * to the TCP or UDP helper chosen by its priority. initialize must run before any send, because it
 * creates both helpers and reads the WiFi address used as the default source. The helpers
 * increment the shared sent and received counters, and static methods query WiFi state and fetch
 * web pages.
 */
package com.selsator.remoteinput.network;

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

import com.selsator.remoteinput.MobileApp;
import com.selsator.remoteinput.R;
import com.selsator.remoteinput.command.Command;
import com.selsator.remoteinput.command.CommandReceiver;
import com.selsator.remoteinput.device.Device;
import com.selsator.remoteinput.helper.DataHelper;
import com.selsator.remoteinput.helper.UiHelper;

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
	 * Supplies the device list, the context activity and the system services.
	 */
	private MobileApp app;

	/**
	 * TCPHelper and UDPHelper each add one per send attempt, so a retried command counts once per
	 * try.
	 */
	private long commandsSent = 0;
	private long commandsReceived = 0;

	/**
	 * This phone's WiFi address as dotted text, or null when WiFi is not connected.
	 * getCurrentIpAddress refreshes it, and it is the default source of outgoing commands.
	 */
	private String appIP;
	private TCPHelper tcpHelper;
	private UDPHelper udpHelper;

	/**
	 * Holds the newest receivers first, because addCommandReceiver inserts at index 0.
	 */
	private List<CommandReceiver> commandReceivers = new ArrayList<CommandReceiver>();

	public NetworkHelper(MobileApp app) {
		this.app = app;
	}

	/**
	 * Must run once before any send, because sendCommandMethod uses both helpers. Creating the TCP
	 * helper also starts the listener thread on TCPHelper.PORT_DATA.
	 */
	public void initialize() {
		appIP = getCurrentIpAddress();

		// initalize tcp
		tcpHelper = new TCPHelper();
		tcpHelper.initialize(this);

		// initalize udp
		udpHelper = new UDPHelper();
		udpHelper.initialize(this);
	}

	public void addCommandReceiver(CommandReceiver newReceiver) {
		if (newReceiver != null) {
			if (!commandReceivers.contains(newReceiver)) {
				Log.d("rcc", "Adding command receiver");
				// Inserting at the front lets the most recently added receiver see commands first
				// and claim them.
				commandReceivers.add(0, newReceiver);
			}
		}
	}

	public void removeCommandReceiver(CommandReceiver newReceiver) {
		Log.d("rcc", "Removing command receiver");
		commandReceivers.remove(newReceiver);
	}

	public void notifyCommandReceivers(Command command) {
		notifyCommandReceivers(command, false);
	}

	/**
	 * Walks the receivers newest first. Unless notifyAll is set, the first receiver that returns
	 * true consumes the command and later ones never see it. A receiver that throws is logged and
	 * skipped, so the rest still get the command.
	 */
	public void notifyCommandReceivers(Command command, boolean notifyAll) {
		for (CommandReceiver cr : commandReceivers) {
			try {
				boolean result = cr.onCommandReceived(command);
				if (!notifyAll) {
					if (result) {
						break;
					}
				}
			} catch (Exception e) {
				Log.e("rcc", "Command receiver can't be notified");
			}
		}
	}

	/**
	 * The TCP listener thread calls this with the whole payload and the sender's address without
	 * its leading slash. Empty payloads are dropped and not counted. Commands from an IP that
	 * Device.isValidServerIp rejects are still counted and delivered; only the device bookkeeping
	 * is skipped.
	 */
	public void processCommand(byte[] data, String sourceIP) {
		// Notify command receiver if there are some
		if (data.length != 0) {
			Command command = new Command(data);
			command.setSource(sourceIP);

			// check if source ip is valid
			if (Device.isValidServerIp(command.getSource())) {
				Device currentDevice;
				boolean isNewDevice = false;

				currentDevice = app.getDevices().getDeviceByIP(
						command.getSource());

				// current device has not been created yet
				if (currentDevice == null) {
					isNewDevice = true;
					currentDevice = new Device(app.getContextActivity());
					currentDevice.setIp(command.getSource());
				}

				// update device information
				currentDevice.setLastSSID(getCurrentSsid(app));
				currentDevice.setLastSeen(new Date().getTime());
				currentDevice.resetCommandsLost();

				// update list if new device
				if (isNewDevice) {
					app.getDevices().updadeDeviceList();
				}

			}

			addCommandReceived();

			notifyCommandReceivers(command);
		}
	}

	/**
	 * Sends in the background and returns nothing, so the outcome is never reported.
	 */
	public void sendCommand(Command command) {
		sendCommand(command, false, null);
	}

	/**
	 * With wait true, the calling thread blocks until sendCommandMethod finishes all retries and
	 * gets the real result. With false, it returns true as soon as the sending thread starts.
	 */
	public boolean sendCommand(Command command, Boolean wait) {
		return sendCommand(command, wait, null);
	}

	/**
	 * The return value only says the sending thread started. The real outcome reaches
	 * commandReceiver.onCommandSent later, on that thread.
	 */
	public boolean sendCommand(Command command, CommandReceiver commandReceiver) {
		return sendCommand(command, false, commandReceiver);
	}

	/**
	 * Returns false without sending when the command has no data or no destination can be found.
	 * The Boolean wait is unboxed, so a null value throws, and the outer catch turns that into
	 * false.
	 */
	private boolean sendCommand(final Command cmd, Boolean wait,
			final CommandReceiver commandReceiver) {
		Boolean sendResult = false;

		if (cmd.getData() == null) {
			return false;
		}

		try {

			// set destination to default device
			if (cmd.getDestination() == null) {
				String currentDeviceIP = app.getDevices()
						.getCurrentDevice(app).getIp();
				if (currentDeviceIP != null) {
					cmd.setDestination(currentDeviceIP);
				} else {
					Log.e("rcc", "Can't send command, IP address not set");
					return false;
				}
			}

			// set source to device IP if not set
			if (cmd.getSource() == null) {
				cmd.setSource(appIP);
			}

			if (commandReceiver != null) {
				// send without waiting, report the result to the receiver
				Thread thread = new Thread() {
					public void run() {
						final Boolean result = sendCommandMethod(cmd);
						commandReceiver.onCommandSent(cmd, result);
					}
				};
				thread.start();
				sendResult = true;
			} else if (wait) {
				// send on a worker thread and wait for the result
				ExecutorService executor = Executors.newFixedThreadPool(1);
				Future<Boolean> future = executor
						.submit(new CommandSender(cmd));
				try {
					sendResult = future.get();
				} catch (Exception e) {
				}
				executor.shutdownNow();
			} else {
				// send without waiting
				Thread thread = new Thread() {
					public void run() {
						sendCommandMethod(cmd);
					}
				};
				thread.start();
				sendResult = true;
			}

		} catch (Exception e) {
			sendResult = false;
		}
		return sendResult;
	}

	/**
	 * Each command gets its own thread, so the commands may reach the device in any order. The
	 * receiver is called once per command.
	 */
	public void sendCommands(List<Command> commands,
			CommandReceiver commandReceiver) {
		for (Command command : commands) {
			sendCommand(command, commandReceiver);
		}
	}

	/**
	 * Sends the command using the method fitting its priority and returns
	 * whether sending worked
	 * 
	 * @param cmd
	 * @return Boolean
	 */
	private boolean sendCommandMethod(Command cmd) {
		boolean sendResult = false;

		try {
			// Low priority sends one UDP datagram with no retry, and higher priorities use TCP. An
			// unknown priority matches no case, sends nothing and returns false.
			switch (cmd.getPriority()) {
			case Command.PRIORITY_LOW:
				sendResult = udpHelper.sendCommand(cmd);
				break;
			// The counter rises after each try, so the limit counts extra attempts: medium makes
			// at most 1 + 2 = 3 TCP attempts.
			case Command.PRIORITY_MEDIUM:
				byte cPriorityMedium = 0;
				do {
					sendResult = tcpHelper.sendCommand(cmd);
					cPriorityMedium++;
				} while (!sendResult
						&& cPriorityMedium <= TCPHelper.RETRIES_PRIORITY_MEDIUM);
				break;
			// With RETRIES_PRIORITY_HIGH at 5, high priority makes at most 1 + 5 = 6 attempts.
			case Command.PRIORITY_HIGH:
				byte cPriorityHigh = 0;
				do {
					sendResult = tcpHelper.sendCommand(cmd);
					cPriorityHigh++;
				} while (!sendResult
						&& cPriorityHigh <= TCPHelper.RETRIES_PRIORITY_HIGH);
				break;
			// Retries with no limit or pause until a TCP send succeeds, so the sending thread
			// stays busy for as long as the destination cannot be reached.
			case Command.PRIORITY_INDISPENSABLE:
				do {
					sendResult = tcpHelper.sendCommand(cmd);
				} while (!sendResult);
				break;
			}
		} catch (Exception e) {
			sendResult = false;
		}
		return sendResult;
	}

	/**
	 * True whenever getCurrentSsid finds a connected WiFi network.
	 */
	public static boolean isConnectedToWiFi(Application application) {
		String currentSSID = getCurrentSsid(application);
		return !(currentSSID == null);
	}

	/**
	 * Returns null when WiFi is not connected or no connection info is available.
	 */
	public static String getCurrentSsid(Context context) {
		String ssid = null;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (networkInfo != null && networkInfo.isConnected()) {
			final WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			if (connectionInfo != null) {
				ssid = connectionInfo.getSSID();
				// The platform may report the SSID wrapped in double quotes. Stripping them turns
				// "Home" into Home, so stored names compare equal.
				if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
					ssid = ssid.substring(1, ssid.length() - 1);
				}
			}
		}
		return ssid;
	}

	/**
	 * Also overwrites appIP, so the default source of later commands follows the current WiFi
	 * address. Formatter.formatIpAddress reads the int in little-endian byte order, e.g.
	 * 0x0100A8C0 becomes 192.168.0.1.
	 */
	public String getCurrentIpAddress() {
		ConnectivityManager connManager = (ConnectivityManager) app
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (mWifi != null && mWifi.isConnected()) {
			WifiManager myWifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
			WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
			int ipAddress = myWifiInfo.getIpAddress();
			appIP = Formatter.formatIpAddress(ipAddress);
		} else {
			appIP = null;
		}

		return appIP;
	}

	/**
	 * Any failure to start the viewer, such as no app for the URL, is printed and shown as a toast
	 * with the URL.
	 */
	public void openWebsite(String url, Activity activity) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			activity.startActivity(i);
		} catch (Exception ex) {
			ex.printStackTrace();
			UiHelper.showToast(
					app.getString(R.string.error_intent) + " " + url,
					app.getContextActivity());
		}
	}

	/**
	 * Returns the body of a GET request as text, or null on any failure, which is only printed. It
	 * waits at most 15 s to connect and 10 s per read. Only closing the stream can throw
	 * IOException to the caller.
	 */
	public static String getWebRequest(String requestUrl) throws IOException {
		String response = null;
		InputStream is = null;
		try {
			final URL url = new URL(requestUrl);
			final HttpURLConnection conn = (HttpURLConnection) url
					.openConnection();
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			// Starts the query
			conn.connect();
			is = conn.getInputStream();

			// Convert the InputStream into a string
			response = DataHelper.inputStreamToString(is);
			return response;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return null;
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

	public void addCommandSent() {
		// Stops at Long.MAX_VALUE instead of wrapping to a negative count.
		if (commandsSent < Long.MAX_VALUE) {
			commandsSent++;
		}
	}

	public long getCommandsSent() {
		return commandsSent;
	}

	public void setCommandsSent(long commandsSent) {
		this.commandsSent = commandsSent;
	}

	public void addCommandReceived() {
		if (commandsReceived < Long.MAX_VALUE) {
			commandsReceived++;
		}
	}

	public long getCommandsReceived() {
		return commandsReceived;
	}

	public void setCommandsReceived(long commandsReceived) {
		this.commandsReceived = commandsReceived;
	}

	/**
	 * Runs the waiting path of sendCommand on the executor thread. A null command yields false
	 * without sending.
	 */
	public class CommandSender implements Callable<Boolean> {
		// a simple worker-thread
		Command command;

		public CommandSender(Command commandToSend) {
			// store parameter for later use
			command = commandToSend;
		}

		@Override
		public Boolean call() throws Exception {
			if (command != null) {
				return sendCommandMethod(command);
			} else return false;
		}
	}
}
