/*
 * Shows the known devices and a form for adding one by name and IP. onCreateView inflates the
 * layout and setupUI wires the views. Typing re-validates silently, while the toolbar button
 * validates with errors and, if the input is valid, adds a Device to the app's registry and clears
 * the form. Between onStart and onStop the screen is registered as an update receiver and uses the
 * fast scan interval. Registry notifications are re-posted to the UI thread, where the device list
 * is rebuilt.
 */
package com.selsator.remotecontrolcollection.device;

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

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.helper.HintHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;
import com.selsator.remotecontrolcollection.network.NetworkHelper;

import java.util.Date;

public class FragmentDevices extends Fragment implements DeviceChangedReceiver {

    MobileApp app;

    LinearLayout containerDevices;
    RelativeLayout mainToolbarActionButton;
    ImageView mainToolbarActionButtonIcon;

    View deviceFragment;
    EditText deviceName;
    EditText deviceIP;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // app must be set before setupUI, which reads it for the Wi-Fi check, the network IP and
        // the registry.
        this.app = (MobileApp) getActivity().getApplication();
        deviceFragment = inflater.inflate(R.layout.fragment_devices, container, false);
        setupUI();
        app.getAnalytics().trackScreenView(getClass().getName());
        return deviceFragment;
    }

    private void setupUI(){
        containerDevices = (LinearLayout) deviceFragment.findViewById(R.id.devicesContainer);
        mainToolbarActionButton = (RelativeLayout) deviceFragment.findViewById(R.id.mainToolbarActionButton);
        mainToolbarActionButtonIcon =  (ImageView) deviceFragment.findViewById(R.id.mainToolbarActionButtonIcon);

        mainToolbarActionButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation with errors may first replace an invalid name with the sample name. A
                // device is added only when both fields are valid.
                if (checkNewServerValues(true)) {
                    Device newDevice = new Device(getActivity());
                    newDevice.setName(deviceName.getText().toString());
                    newDevice.setIp(deviceIP.getText().toString());
                    // Setting lastSeen to now places the new device at the top of the last-seen
                    // sorted list.
                    newDevice.setLastSeen(new Date().getTime());
                    app.getDevices().addDevice(newDevice);
                    deviceName.setText("");
                    deviceIP.setText("");
                    // addDevice does not notify update receivers, so the list is rebuilt here
                    // directly.
                    refreshDeviceList();
                    UiHelper.hideKeyboard(getActivity());
                }
            }
        });

        deviceName = (EditText) deviceFragment.findViewById(R.id.device_name);
        deviceIP = (EditText) deviceFragment.findViewById(R.id.device_ip);

        // On Wi-Fi the name is prefilled with a string followed by the SSID. The IP is only a hint
        // with empty text, so the user still has to type it.
        if (NetworkHelper.isConnectedToWiFi(app)) {
            String sampleDeviceName = generateSampleNewServerName();
            if (sampleDeviceName != null) {
                deviceName.setHint(sampleDeviceName);
                deviceName.setText(sampleDeviceName);
            }
            String sampleDeviceIP = app.getNetwork().getCurrentIpAddress();
            if (sampleDeviceIP != null) {
                deviceIP.setHint(sampleDeviceIP);
            }
        }

        TextWatcher newServerWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke re-validates without showing errors, only switching the toolbar
                // icon between done and add.
                checkNewServerValues(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        deviceName.addTextChangedListener(newServerWatcher);
        deviceIP.addTextChangedListener(newServerWatcher);

        refreshDeviceList();
        // Sets the initial icon to match any prefilled values.
        checkNewServerValues(false);
    }

    /**
     * Rebuilds every row from scratch, sorting the registry's shared list in place. Exceptions are
     * only printed, which can leave the container partly built.
     */
    private void refreshDeviceList() {
        try {
            containerDevices.removeAllViews();
            if (app.getDevices().getDeviceList().size() > 0) {
                app.getDevices().sortByLastSeen();
                for (Device device : app.getDevices().getDeviceList()) {
                    containerDevices.addView(new DeviceItem(getActivity(), device));
                }
            }else {
                containerDevices.addView(getActivity().getLayoutInflater().inflate(R.layout.frame_no_devices, null));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when not on Wi-Fi or when no SSID is available. For example, SSID "Home" gives
     * the string resource followed by " Home".
     */
    private String generateSampleNewServerName() {
        String newDeviceName = null;
        if (NetworkHelper.isConnectedToWiFi(app)) {
            String currentSsid = NetworkHelper.getCurrentSsid(getActivity());
            if (currentSsid != null) {
                newDeviceName = getString(R.string.devicecs_in_network) + " " + currentSsid;
            }
        }
        return newDeviceName;
    }

    /**
     * With showErrors false, errors are cleared for valid fields but never set, so typing does not
     * flash errors. With true, an invalid name is first replaced by the sample name when one
     * exists. The return value is true only when both the name and the IP pass.
     */
    private Boolean checkNewServerValues(boolean showErrors) {
        Boolean isValidInfo = true;
        String currentName = deviceName.getText().toString();
        String currentIp = deviceIP.getText().toString();

        if (!Device.isValidServerName(currentName) && showErrors) {
            String sampleDeviceName = generateSampleNewServerName();
            if (sampleDeviceName != null) {
                deviceName.setText(sampleDeviceName);
                currentName = deviceName.getText().toString();
            }
        }

        if (!Device.isValidServerName(currentName)) {
            isValidInfo = false;
            if (showErrors) {
                deviceName.setError(getString(R.string.error_device_name_empty));
            }
        }else {
            deviceName.setError(null);
        }
        if (!Device.isValidServerIp(currentIp)) {
            isValidInfo = false;
            if (showErrors) {
                deviceIP.setError(getString(R.string.error_device_ip_invalid));
            }
        }else {
            deviceIP.setError(null);
        }

        if (isValidInfo) {
            mainToolbarActionButtonIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_done_black_48dp));
        }else {
            mainToolbarActionButtonIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_add_black_48dp));
        }
        return isValidInfo;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Uses a shorter scan interval while visible. onStop sets it back to normal.
        app.getDeviceDetection().setScanInterval(DeviceDetection.SCAN_INTERVAL_FAST);
        // Paired with the removal in onStop. addUpdateReceiver ignores duplicates, so repeated
        // starts do not register twice.
        app.getDevices().addUpdateReceiver(this);
        if (!NetworkHelper.isConnectedToWiFi(app)) {
            app.getHints().showHint(HintHelper.HINT_WIFI, 0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        app.getDeviceDetection().setScanInterval(DeviceDetection.SCAN_INTERVAL_NORMAL);
        app.getDevices().removeUpdateReceiver(this);
        app.getSettings().saveSettings();
    }

    @Override
    public void onDevicesUpdated() {
        // The registry may call this off the UI thread, so the view rebuild is posted to the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshDeviceList();
            }
        });
    }
}
