/*
 * Builds one row of the device list from a Device. It inflates the device_item layout into itself,
 * fills in name, address, status text and icon, and wires two click handlers. The context must be
 * an Activity whose application is a MobileApp, because both are cast here.
 */
package com.selsator.remotecontrolcollection.device;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;

public class DeviceItem extends RelativeLayout {

    private Device device;
    private Context context;

    /**
     * Leaves device and context null and inflates nothing; only the two-argument constructor
     * produces a usable row.
     */
    public DeviceItem(Context context) {
        super(context);
    }

    public DeviceItem(Context context, Device device) {
        super(context);
        this.device = device;
        this.context = context;
        initializeView();
    }

    private void initializeView() {
        ViewGroup.LayoutParams rootParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(rootParams);

        // With attachToRoot true, inflate returns this view itself, so the lookups below search
        // the inflated children.
        final RelativeLayout deviceItem = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.device_item, this, true);

        TextView titleTextView = (TextView)deviceItem.findViewById(R.id.device_item_name);
        TextView ipTextView = (TextView)deviceItem.findViewById(R.id.device_item_ip);
        TextView statusTextView = (TextView)deviceItem.findViewById(R.id.device_item_status);
        ImageView statusImage = (ImageView)deviceItem.findViewById(R.id.device_item_icon);
        RelativeLayout removeButton = (RelativeLayout)deviceItem.findViewById(R.id.device_item_edit_container);

        titleTextView.setText(device.getName());
        ipTextView.setText(device.getIp());
        // These values are read once here; the row does not update itself when the device's status
        // changes later.
        statusTextView.setText(device.getConnectionStatusText((Activity)context));
        statusImage.setImageDrawable(device.getConnectionIcon((Activity) context));

        removeButton.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View view) {
                Log.d("rcc", "Removing device: " + device.getIp());
                MobileApp app = (MobileApp) context.getApplicationContext();
                app.getDevices().removeDevice(device);
                app.getDevices().updadeDeviceList();
            }
        });

        deviceItem.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View view) {
                MobileApp app = (MobileApp) context.getApplicationContext();
                app.getDevices().setCurrentDevice(device);
                // The device is made current first and then fetched back through getCurrentDevice,
                // so connect runs on whatever object that lookup returns.
                app.getDevices().getCurrentDevice(app).connect(app);
            }
        });
    }

}
