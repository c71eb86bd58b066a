/*
 * A callback for the link's lifecycle: status changes, one call per discovered band with its
 * label, signal strength and allowed flag, scan failure codes and Bluetooth prompts.
 */
package com.obrorix.empalink.listener;

import com.obrorix.empalink.DiscoveredDevice;
import com.obrorix.empalink.status.ConnectionStatus;

/**
 * Receives the link status, scan results and Bluetooth state.
 */
public interface EmpaStatusListener {
    void didUpdateStatus(ConnectionStatus status);

    void didEstablishConnection();

    void didDiscoverDevice(DiscoveredDevice device, String deviceLabel, int rssi, boolean allowed);

    void didFailedScanning(int error);

    void didRequestEnableBluetooth();

    void bluetoothStateChanged();
}
