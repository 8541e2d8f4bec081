/*
 * Runs the app under Robolectric against a DesktopServer on the loopback address. It checks the
 * Devices screen, the drawer's device list, adding and removing by hand, connecting with and
 * without a PIN, and what comes back after a restart. Each test sets up Wi-Fi and billing before
 * Host.start and starts a server named "Office PC" when it needs one. The controller and server
 * are kept in fields so tearDown can stop both. Helpers open the Devices screen, wait for the
 * discovered entry and click it. Checks wait with Host.await, then read the server's received
 * lines or the app's device list.
 */
package com.selsator.remotecontrolcollection;

import static com.selsator.remotecontrolcollection.Host.app;
import static com.selsator.remotecontrolcollection.Host.await;
import static com.selsator.remotecontrolcollection.Host.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.selsator.remotecontrolcollection.device.ConnectionStatus;
import com.selsator.remotecontrolcollection.device.Device;
import com.selsator.remotecontrolcollection.helper.DatabaseHelper;

import desktopserver.DesktopServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Finding, adding, connecting and keeping servers, against the desktop-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevicesTest {

    /**
     * Stays null in tests that start no server, and tearDown then skips it;
     * serversAndCountersAreBackAfterRestart stops it itself and sets it back to null.
     */
    private DesktopServer server;
    private ActivityController<MainActivity> controller;

    /**
     * Stops the activity before the server, and Host.stop waits for the app's port to come free,
     * so a following start can bind it again.
     */
    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            Host.stop(controller);
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Wi-Fi and billing are set up before the server and activity start, so the app sees a
     * connected network from its first start; with a null pin the tests connect without any PIN
     * prompt, with "1234" a prompt appears.
     */
    private MainActivity startWithServer(String pin) throws Exception {
        Host.wifi();
        Host.billing();
        server = new DesktopServer("Office PC", pin).start();
        controller = Host.start();
        return controller.get();
    }

    private View openDevices(MainActivity activity) throws Exception {
        activity.findViewById(R.id.mainMenuCardDevices).performClick();
        // The click only queues the screen change on the main looper, so the container is awaited
        // rather than read at once.
        await(() -> activity.findViewById(R.id.devicesContainer) != null);
        return activity.findViewById(R.id.devicesContainer);
    }

    /**
     * Discovery is asynchronous; the server's name in the list is the sign it has been found.
     */
    private void discovered(final View list) throws Exception {
        await(() -> findText(list, "Office PC") != null);
    }

    /** The known server at 127.0.0.1; looked up each time, as a later answer may replace it. */
    private Device server() {
        return app().getDevices().getDeviceByIP("127.0.0.1");
    }

    private void connect(View list) throws Exception {
        View item = findText(list, "Office PC");
        // Climbs from the label through its parents to the enclosing DeviceItem, which is the view
        // that takes the click.
        while (!(item instanceof com.selsator.remotecontrolcollection.device.DeviceItem)) {
            item = (View) item.getParent();
        }
        item.performClick();
    }

    @Test
    public void discoveredServerIsListedOnDevicesScreenAndInDrawer() throws Exception {
        MainActivity activity = startWithServer(null);
        View list = openDevices(activity);
        discovered(list);
        assertNotNull(server());
        // The same server must also appear in the drawer's device container, not only on the
        // Devices screen.
        await(() -> findText(activity.findViewById(R.id.mainNavigationDevicesContainer), "Office PC") != null);
        // Discovery leaves a reachability check from the loopback address in the server's log.
        assertTrue(server.getReceived().contains("reachable check from 127.0.0.1"));
    }

    @Test
    public void withoutServerDevicesScreenShowsNoDevices() throws Exception {
        // No DesktopServer is started here, so discovery finds nothing and the list shows the
        // empty text.
        Host.wifi();
        Host.billing();
        controller = Host.start();
        View list = openDevices(controller.get());
        assertNotNull(findText(list, app().getString(R.string.devicecs_none)));
    }

    @Test
    public void addChecksNameAndIpAndEditButtonRemoves() throws Exception {
        // Adding by hand is tested without Host.wifi and without a server.
        Host.billing();
        controller = Host.start();
        MainActivity activity = controller.get();
        View list = openDevices(activity);
        EditText name = (EditText) activity.findViewById(R.id.device_name);
        EditText ip = (EditText) activity.findViewById(R.id.device_ip);
        View add = activity.findViewById(R.id.mainToolbarActionButton);
        // Both fields empty on one click: each field gets its own error and the device list stays
        // empty.
        name.setText("");
        ip.setText("");
        add.performClick();
        assertEquals(app().getString(R.string.error_device_name_empty), name.getError().toString());
        assertEquals(app().getString(R.string.error_device_ip_invalid), ip.getError().toString());
        assertTrue(app().getDevices().getDeviceList().isEmpty());

        // A valid pair clears the name error and stores the device under its IP, the key server()
        // looks it up by.
        name.setText("Laptop");
        ip.setText("127.0.0.1");
        add.performClick();
        assertNull(name.getError());
        assertEquals("Laptop", app().getDevices().getDeviceByIP("127.0.0.1").getName());
        View item = findText(list, "Laptop");
        assertNotNull(item);
        StartTest.save(activity, "devices");

        ((View) item.getParent().getParent()).findViewById(R.id.device_item_edit_container).performClick();
        // Tapping the item's edit container removes the device; the list then falls back to the
        // empty text and the device list is empty again.
        await(() -> findText(list, app().getString(R.string.devicecs_none)) != null);
        assertTrue(app().getDevices().getDeviceList().isEmpty());
    }

    @Test
    public void connectSendsAppInfoAndAsksOldServerToUpdate() throws Exception {
        MainActivity activity = startWithServer(null);
        // The server reports 19 here, where serversAndCountersAreBackAfterRestart sees 20 without
        // this call; the lower version leads to the update-required dialog checked at the end.
        server.setVersion(19);
        View list = openDevices(activity);
        discovered(list);
        connect(list);
        await(() -> server().getConnecionStatus() == ConnectionStatus.STATUS_CONNECTED);
        // The toast may come later than the status change, so it is awaited before its text is
        // compared.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Office PC connected", ShadowToast.getTextOfLatestToast());
        assertTrue(server.awaitReceived("get server version", 5000));
        List<String> received = server.getReceived();
        // Position of the connect line in the received list; the device-name line must come before
        // it, and the version request after it.
        int connect = received.indexOf("connect from 127.0.0.1");
        // Each announcement is awaited for up to 5 s: the app version from DataHelper, the app
        // name and the Android release.
        assertTrue(server.awaitReceived("app version \"" + com.selsator.remotecontrolcollection.helper.DataHelper.getAppVersion(app()) + "\"", 5000));
        assertTrue(server.awaitReceived("app name \"Remote Control Collection\"", 5000));
        assertTrue(server.awaitReceived("os \"Android " + android.os.Build.VERSION.RELEASE + "\"", 5000));
        int deviceName = received.indexOf("device name \"" + android.os.Build.MODEL + "\"");
        assertTrue(deviceName >= 0 && deviceName < connect && connect < received.indexOf("get server version"));
        await(() -> server().getVersion() == 19);
        // Once the app has read version 19, the latest alert dialog must carry the update-required
        // title.
        await(() -> app().getString(R.string.update_server_required)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    /** Opens the Devices screen, taps the server and waits for a PIN prompt other than the last one. */
    private AlertDialog pinPrompt(MainActivity activity, AlertDialog last) throws Exception {
        View list = openDevices(activity);
        discovered(list);
        connect(list);
        // The prompt must differ from last, so one left over from an earlier attempt does not
        // count; it must also be showing and carry the PIN title.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != last && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && app().getString(R.string.devicecs_pin_title)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rightPinConnects() throws Exception {
        // Null as last accepts the first PIN prompt that appears.
        AlertDialog prompt = pinPrompt(startWithServer("1234"), null);
        ((EditText) shadowOf(prompt).getView()).setText("1234");
        // The entered PIN reaches the server in quotes, and the right one ends in the connected
        // status.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> server.getReceived().contains("pin \"1234\""));
        await(() -> server().getConnecionStatus() == ConnectionStatus.STATUS_CONNECTED);
    }

    @Test
    public void cancelDisconnectsAndWrongPinIsRefusedByServer() throws Exception {
        MainActivity activity = startWithServer("1234");
        AlertDialog prompt = pinPrompt(activity, null);
        // Cancel sends a disconnect; statuses are compared as numbers, so any status below
        // authenticating passes.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> server.getReceived().contains("disconnect"));
        assertTrue(server().getConnecionStatus() < ConnectionStatus.STATUS_AUTHENTICATING);

        // Leaves the Devices screen so pinPrompt can open it again, and sleeps a full
        // Device.PIN_REQUEST_INTERVAL before the second tap.
        activity.onBackPressed();
        Thread.sleep(Device.PIN_REQUEST_INTERVAL);
        // The cancelled prompt is passed as last, so only a new one is accepted.
        prompt = pinPrompt(activity, prompt);
        ((EditText) shadowOf(prompt).getView()).setText("0000");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> server.getReceived().contains("pin \"0000\""));
        // A disconnect is already logged from the cancel, so the last one must come after the
        // wrong PIN's line to show the server refused it.
        await(() -> server.getReceived().lastIndexOf("disconnect") > server.getReceived().indexOf("pin \"0000\""));
        assertTrue(server().getConnecionStatus() < ConnectionStatus.STATUS_AUTHENTICATING);
    }

    @Test
    public void serversAndCountersAreBackAfterRestart() throws Exception {
        MainActivity activity = startWithServer(null);
        View list = openDevices(activity);
        discovered(list);
        connect(list);
        // Without setVersion the server reports 20.
        assertTrue(server.awaitReceived("get server version", 5000));
        await(() -> server().getVersion() == 20);
        // Counters are read after the version exchange, so both are already above zero.
        long sent = app().getNetwork().getCommandsSent();
        long received = app().getNetwork().getCommandsReceived();
        assertTrue(sent > 0 && received > 0);
        // The server is stopped and forgotten so tearDown does not stop it twice, and the
        // restarted app must bring the device back with no server running.
        Host.stop(controller);
        server.stop();
        server = null;

        // The application object stays the same across Host.stop and Host.start, so its
        // isInitialized flag is cleared before the new start; the checks below then see what that
        // start sets up.
        app().isInitialized = false;
        controller = Host.start();
        assertEquals("Office PC", app().getDevices().getDeviceByIP("127.0.0.1").getName());
        // Uses >= because the restarted app may send and receive more commands as soon as it runs.
        await(() -> app().getNetwork().getCommandsSent() >= sent && app().getNetwork().getCommandsReceived() >= received);

        // An update to a higher database version starts the devices table again
        DatabaseHelper database = new DatabaseHelper(controller.get());
        // DeviceDatabaseHelper is an inner class, so it is built through the DatabaseHelper
        // instance.
        DatabaseHelper.DeviceDatabaseHelper tables = database.new DeviceDatabaseHelper(controller.get());
        tables.onUpgrade(tables.getWritableDatabase(), 1, 2);
        assertTrue(database.getAllDevices().isEmpty());
    }

    @Test
    public void startScreenShowsConnectedServersScreenBlurred() throws Exception {
        MainActivity activity = startWithServer(null);
        // Connects from the drawer's list instead of the Devices screen, leaving the start screen
        // in view.
        Host.connectFromDrawer(activity, "Office PC");
        await(() -> server().getConnecionStatus() == ConnectionStatus.STATUS_CONNECTED);
        ImageView background = (ImageView) activity.findViewById(R.id.startDevicesBackNew);
        // The start screen's background becomes a BitmapDrawable once a screenshot has come back.
        await(() -> background.getDrawable() instanceof BitmapDrawable);
        assertTrue(server.getReceived().contains("get screenshot width 500 quality 20"));
        // The app asks for a 500 px wide screenshot at quality 20, and the bitmap shown keeps that
        // 500 px width.
        assertEquals(500, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
        StartTest.save(activity, "start-connected");
    }
}
