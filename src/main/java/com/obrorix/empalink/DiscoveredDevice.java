/*
 * A mutable record of one scan result, filled field by field; the only logic is the identity
 * check.
 */
package com.obrorix.empalink;

import android.bluetooth.BluetoothDevice;

/**
 * A wristband found by a scan, as the pickers show it.
 */
public class DiscoveredDevice {
    public BluetoothDevice device;
    public DeviceInfo deviceInfo;
    public String deviceId;
    public String name;
    public String label;
    public String description;
    public String firmwareVersion;
    public boolean allowed;

    /**
     * A band whose hardware id reads as all zeros has lost its identity and must be reset before
     * it can be told apart from others.
     */
    public boolean hasIdentificationError() {
        // matches needs the whole id to fit the pattern, so "0000" is an error while "0001" is
        // not; a null id counts as an error too.
        return deviceId == null || deviceId.matches("0*");
    }
}
