/*
 * A single callback with no arguments, which implementers receive when the devices are updated.
 */
package com.selsator.remotecontrolcollection.device;

public interface DeviceChangedReceiver {

    public void onDevicesUpdated();

}
