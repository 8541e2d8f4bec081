/*
 * Callback a Device calls after its connection status changes.
 */
package com.selsator.remoteinput.device;

public interface DeviceChangedReceiver {

    public void onDevicesUpdated();

}
