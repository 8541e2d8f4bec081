/*
 * Shows the known devices and a small form to add one by name and IP address. Each keystroke
 * re-checks both fields quietly, and the result switches the toolbar icon between add and done.
 * Tapping the toolbar button checks again with errors shown, filling an empty name from the WiFi
 * network name, then adds the device to the shared Devices list and redraws it. While started, the
 * screen registers as a Devices listener and turns on fast scanning; onStop undoes both.
 */
package com.selsator.remoteinput.device;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selsator.remoteinput.MobileApp;
import com.selsator.remoteinput.R;
import com.selsator.remoteinput.helper.HintHelper;
import com.selsator.remoteinput.helper.UiHelper;
import com.selsator.remoteinput.network.NetworkHelper;

import java.util.Date;

public class FragmentDevices extends Fragment implements DeviceChangedReceiver{

    /**
     * The view fields are bound in setupUI and stay null until onCreateView has run.
     */
    MobileApp app;
    View deviceFragment;
    LinearLayout containerDevices;
    RelativeLayout mainToolbarActionButton;
    ImageView mainToolbarActionButtonIcon;
    EditText deviceName;
    EditText deviceIP;

    public FragmentDevices(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Must be set before setupUI, which uses app for network checks and the device list.
        app = ((MobileApp) getActivity().getApplication());
        deviceFragment = inflater.inflate(R.layout.fragment_devices, container, false);

        setupUI();

        app.getAnalytics().trackScreenView(getClass().getName());

        return deviceFragment;
    }

    private void setupUI(){
        containerDevices = (LinearLayout) deviceFragment.findViewById(R.id.devicesContainer);

        mainToolbarActionButton = (RelativeLayout) deviceFragment.findViewById(R.id.mainToolbarActionButton);
        mainToolbarActionButtonIcon = (ImageView) deviceFragment.findViewById(R.id.mainToolbarActionButtonIcon);

        mainToolbarActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing true may fill an empty name with the WiFi-based sample before
                // validating, and marks invalid fields with error messages.
                if(checkNewServerValues(true)){
                    Device newDevice = new Device(FragmentDevices.this.getActivity());
                    newDevice.setName(deviceName.getText().toString());
                    newDevice.setIp(deviceIP.getText().toString());
                    // Setting lastSeen to now makes the new device sort near the top of the list.
                    newDevice.setLastSeen(new Date().getTime());
                    app.getDevices().addDevice(newDevice);

                    // Clearing the fields fires the text watcher, which re-checks quietly and
                    // turns the icon back to add.
                    deviceName.setText("");
                    deviceIP.setText("");
                    // Needed because addDevice does not notify listeners itself.
                    refreshDeviceList();
                    UiHelper.hideKeyboard(FragmentDevices.this.getActivity());
                }
            }
        });

        deviceName = (EditText) deviceFragment.findViewById(R.id.device_name);
        deviceIP = (EditText) deviceFragment.findViewById(R.id.device_ip);

        // The name gets both hint and text, but the IP only a hint, so the user still has to type
        // an address.
        if(NetworkHelper.isConnectedToWiFi(app)) {
            String sampleDeviceName = generateSampleNewServerName();
            if(sampleDeviceName != null) {
                deviceName.setHint(sampleDeviceName);
                deviceName.setText(sampleDeviceName);
            }

            String sampleDeviceIP = app.getNetwork().getCurrentIpAddress();
            if(sampleDeviceIP != null) {
                deviceIP.setHint(sampleDeviceIP);
            }
        }

        // Checks without errors on every change, which clears errors on fields that became valid
        // and updates the icon, but never shows new errors while typing.
        TextWatcher newServerWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                checkNewServerValues(false);
            }

            @Override public void afterTextChanged(Editable editable) {

            }
        };

        deviceName.addTextChangedListener(newServerWatcher);
        deviceIP.addTextChangedListener(newServerWatcher);

        refreshDeviceList();
        // Sets the icon for the prefilled values before any typing happens.
        checkNewServerValues(false);
    }

    private void refreshDeviceList(){
        try{
            // The list is rebuilt from scratch each time rather than updated row by row.
            containerDevices.removeAllViews();

            if(app.getDevices().getDeviceList().size() > 0){
                // Sorts the shared list in place, which also changes the order seen by every other
                // user of Devices.
                app.getDevices().sortByLastSeen();
                for(Device device : app.getDevices().getDeviceList()){
                    containerDevices.addView(new DeviceItem(getActivity(), device));
                }
            } else {
                // Shows a placeholder when no device is stored.
                containerDevices.addView(getActivity().getLayoutInflater().inflate(R.layout.frame_no_devices, null));
            }

        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private String generateSampleNewServerName(){
        // Stays null off WiFi or when no SSID is known; otherwise it is the string resource, a
        // space and the SSID.
        String newDeviceName = null;
        if (NetworkHelper.isConnectedToWiFi(app)) {
            String wifiName = NetworkHelper.getCurrentSsid(getActivity());
            if (wifiName != null) {
                newDeviceName = getString(R.string.devicecs_in_network)+" "+wifiName;
            }
        }
        return newDeviceName;
    }

    private Boolean checkNewServerValues(boolean showErrors){
        Boolean isValidInfo = true;

        String currentName = deviceName.getText().toString();
        String currentIp = deviceIP.getText().toString();

        // Checks the name twice so that, with errors shown, an invalid name is first replaced by
        // the sample; setText here also fires the watcher, which runs a quiet check before this
        // one goes on.
        if (!Device.isValidServerName(currentName)){
            if(showErrors) {
                String sampleDeviceName = generateSampleNewServerName();
                if(sampleDeviceName != null) {
                    deviceName.setText(sampleDeviceName);
                    currentName = deviceName.getText().toString();
                }
            }
        }

        if (!Device.isValidServerName(currentName)){
            isValidInfo = false;
            if(showErrors) {
                deviceName.setError(getString(R.string.error_device_name_empty));
            }
        } else {
            // Errors are cleared whenever a field is valid, even in quiet mode, but only set when
            // showErrors is true.
            deviceName.setError(null);
        }

        if (!Device.isValidServerIp(currentIp)){
            isValidInfo = false;
            if(showErrors) {
                deviceIP.setError(getString(R.string.error_device_ip_invalid));
            }
        } else {
            deviceIP.setError(null);
        }

        // For example, empty name and IP in quiet mode give false with no errors shown and the add
        // icon.
        if (isValidInfo) {
            mainToolbarActionButtonIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_done_black_48dp));
        } else {
            mainToolbarActionButtonIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_add_black_48dp));
        }

        return isValidInfo;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Scans fast while this screen is started. onStop sets the interval back to normal and
        // unregisters the receiver, keeping registration paired with the lifecycle.
        app.getDeviceDetection().setScanInterval(DeviceDetection.SCAN_INTERVAL_FAST);
        app.getDevices().addUpdateReceiver(this);

        // The WiFi hint is shown on each start while not on WiFi.
        if(!NetworkHelper.isConnectedToWiFi(app)) {
            app.getHints().showHint(HintHelper.HINT_WIFI, 0);
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        app.getDeviceDetection().setScanInterval(DeviceDetection.SCAN_INTERVAL_NORMAL);
        app.getDevices().removeUpdateReceiver(this);

        // Settings are saved on every stop of this screen.
        app.getSettings().saveSettings();
    }

    @Override
    public void onDevicesUpdated() {
        // The callback may come from a thread other than the UI thread, so the list is redrawn
        // through runOnUiThread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshDeviceList();
            }
        });
    }
}
