/*
 * Builds one row of the device list from the device_item layout, showing a device's name, address,
 * status text and status icon. The row is filled once at construction and does not follow later
 * changes to the device. Tapping the edit area removes the device and refreshes the list; tapping
 * the row makes the device current and starts connecting to it.
 */
package com.selsator.remoteinput.device;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsator.remoteinput.MobileApp;
import com.selsator.remoteinput.R;

public class DeviceItem extends RelativeLayout {

    private Context context;
    private Device device;

    /**
     * Leaves device and context null and inflates nothing; only the two-argument constructor
     * builds a usable row.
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
        RelativeLayout.LayoutParams layoutParamsRoot = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParamsRoot);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated into this view and attached, so the returned root is this view itself, and the
        // lookups below search the inflated children.
        RelativeLayout deviceItemRoot = (RelativeLayout) inflater.inflate(R.layout.device_item, this, true);

        /*
        * Getting references
         */
        TextView titleTextView = (TextView) deviceItemRoot.findViewById(R.id.device_item_name);
        TextView ipTextView = (TextView) deviceItemRoot.findViewById(R.id.device_item_ip);
        TextView statusTextView = (TextView) deviceItemRoot.findViewById(R.id.device_item_status);
        ImageView deviceImage = (ImageView) deviceItemRoot.findViewById(R.id.device_item_icon);
        RelativeLayout editButton = (RelativeLayout) deviceItemRoot.findViewById(R.id.device_item_edit_container);

        /*
        * Configuring components
         */
        titleTextView.setText(device.getName());
        ipTextView.setText(device.getIp());
        // These casts require the context to be an Activity; an application context would throw
        // ClassCastException.
        statusTextView.setText(device.getConnectionStatusText((Activity) context));
        deviceImage.setImageDrawable(device.getConnectionIcon((Activity) context));

        /*
        * Events
         */
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("rcc", "Removing device: " + device.getIp());
                // The cast requires the application context to be the MobileApp instance.
                MobileApp app = (MobileApp)context.getApplicationContext();
                app.getDevices().removeDevice(device);
                app.getDevices().updadeDeviceList();
            }
        });

        deviceItemRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                MobileApp app = (MobileApp)context.getApplicationContext();

                app.getDevices().setCurrentDevice(device);

                // Reads the device back through getCurrentDevice instead of using the field
                // directly. connect returns at once and does its work on its own thread.
                app.getDevices().getCurrentDevice(app).connect(app);

            }
        });

    }

}
