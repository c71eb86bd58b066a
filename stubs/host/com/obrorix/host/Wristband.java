/*
 * Stand-in for the wristband (a device): plays the band's side through Robolectric's Bluetooth
 * shadows. It advertises as "Obrorix E4" with the scan record EmpaLinkBLE parses, accepts the
 * GATT connection, offers the services and characteristics EmpaLinkBLE enables, and streams
 * notification packets made from the samples it is given, in the layout written at the top of
 * the EmpaLinkCWrapper stand-in.
 */
package com.obrorix.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class Wristband {
    public static final String NAME = "Obrorix E4";
    private static final UUID CLIENT_CONFIG = uuid("2902");

    public final BluetoothDevice device;
    private final byte[] serial;
    private final int[] versions;
    private BluetoothGatt gatt;

    /**
     * A band at this address whose id is the last three serial bytes, with the hardware and
     * firmware versions hwPlus, hwMinus, fwPlus, fwMinus, fwRed and fwBlue.
     */
    public Wristband(String address, String deviceId, int... versions) {
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(NAME);
        serial = new byte[5];
        for (int i = 0; i < 3; i++) {
            serial[2 + i] = (byte) Integer.parseInt(deviceId.substring(2 * i, 2 * i + 2), 16);
        }
        this.versions = versions.length == 6 ? versions : new int[]{1, 0, 2, 1, 0, 4660};
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** Turns the phone's Bluetooth on. */
    public static void enableBluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Advertises from now on: every scan under way hears it now, and every later scan too. */
    public void advertise(int batteryPercent) {
        byte[] record = new byte[26 + 2 + NAME.length()];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = 22;
        record[4] = (byte) 0xFF;
        System.arraycopy(serial, 0, record, 8, 5);
        for (int i = 0; i < 5; i++) {
            record[17 + i] = (byte) versions[i];
        }
        record[22] = (byte) (versions[5] & 0xFF);
        record[23] = (byte) (versions[5] >> 8);
        record[24] = (byte) batteryPercent;
        record[26] = (byte) (NAME.length() + 1);
        record[27] = 0x09;
        System.arraycopy(NAME.getBytes(StandardCharsets.US_ASCII), 0, record, 28, NAME.length());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0L);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanFilters() == null || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Accepts the phone's GATT connection and offers the band's services. */
    public void acceptConnection() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService sensors = service("3ea0", "3ea1", "3ea3", "3ea6", "3ea8");
        BluetoothGattService battery = service("3eb0", "3eb3", "3eb2");
        BluetoothGattService command = new BluetoothGattService(uuid("3e70"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        command.addCharacteristic(new BluetoothGattCharacteristic(uuid("3e71"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(sensors);
        shadowOf(gatt).addDiscoverableService(battery);
        shadowOf(gatt).addDiscoverableService(command);
        shadowOf(gatt).notifyConnection(device.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BluetoothGattService service(String serviceId, String... characteristicIds) {
        BluetoothGattService service = new BluetoothGattService(uuid(serviceId), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String id : characteristicIds) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(id),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** The last bytes the phone wrote to the band's command characteristic. */
    public byte[] lastCommand() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** BVP samples, at most four a packet. */
    public void streamBvp(float... samples) {
        streamFloats("3ea0", "3ea1", samples);
    }

    /** GSR samples in microsiemens, at most four a packet. */
    public void streamGsr(float... samples) {
        streamFloats("3ea0", "3ea8", samples);
    }

    public void streamTemperature(float... samples) {
        streamFloats("3ea0", "3ea6", samples);
    }

    /** Acceleration as x, y, z triplets, three a packet. */
    public void streamAcceleration(int... xyz) {
        for (int start = 0; start < xyz.length; start += 9) {
            ByteBuffer value = ByteBuffer.allocate(2 * Math.min(9, xyz.length - start)).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = start; i < Math.min(start + 9, xyz.length); i++) {
                value.putShort((short) xyz[i]);
            }
            notify("3ea0", "3ea3", value.array());
        }
    }

    public void streamBattery(int percent) {
        notify("3eb0", "3eb3", new byte[]{(byte) percent});
    }

    /** The band's button: marks an event. */
    public void pressButton() {
        notify("3eb0", "3eb2", new byte[]{1});
    }

    /** The band goes out of range or off. */
    public void disappear() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void streamFloats(String serviceId, String characteristicId, float[] samples) {
        for (int start = 0; start < samples.length; start += 4) {
            ByteBuffer value = ByteBuffer.allocate(4 * Math.min(4, samples.length - start)).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = start; i < Math.min(start + 4, samples.length); i++) {
                value.putFloat(samples[i]);
            }
            notify(serviceId, characteristicId, value.array());
        }
    }

    private void notify(String serviceId, String characteristicId, byte[] value) {
        BluetoothGattCharacteristic characteristic = gatt.getService(uuid(serviceId)).getCharacteristic(uuid(characteristicId));
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }
}
