/*
 * Runs an Android bound service that scans for wristband sensors over Bluetooth LE, connects to
 * one, enables its sensor notifications one at a time, and passes every notification to
 * EmpaLinkCWrapper with a one-byte type prefix. initialize must run before anything else: it
 * stores the context and EmpaDeviceManager, allocates the sample buffer, resets the native
 * counters and registers a Bluetooth state receiver. Scan results from both the modern
 * ScanCallback and the legacy callback go through leScanCallback, which turns the name and
 * advertising bytes into a DiscoveredDevice for the manager's listener. After connectDevice, the
 * GATT callbacks chain service discovery, six descriptor writes and a start command. disconnect
 * writes a command byte with a two-second timer as fallback, and every teardown path ends in
 * handleDisconnected.
 */
package com.obrorix.empalink;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Bound service holding one active GATT connection in gatt. Callbacks from the Bluetooth stack are
 * matched against that field, and events from any other BluetoothGatt object are dropped.
 */
@SuppressWarnings("ALL")
public class EmpaLinkBLE extends Service{

    /*
     * BLUETOOTH LOW ENERGY RELATED ATTRIBUTES
     */
    private final String tag = "ObrorixLinkBLE";
    /**
     * The same LocalBinder is returned to every client, so all in-process clients share this one
     * service instance.
     */
    private final IBinder binder = new LocalBinder();

    /*
     * EMPALINK ATTRIBUTES
     */
    private Context context;
    /**
     * Supplies apiKey, statusListener, configManager and the session calls. Most methods
     * dereference it without a null check, so initialize must have run first.
     */
    private EmpaDeviceManager deviceManager;

    /*
     * BLUETOOTH ATTRIBUTES
     */
    private BluetoothManager bluetoothManager;
    /**
     * Assigned only inside initBluetooth, from getAdapter. startScan returns early while it is
     * null or disabled.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Last device passed to connectDevice. disconnect uses its presence, together with gatt, to
     * choose between a graceful and an immediate disconnection.
     */
    private BluetoothDevice device;
    /**
     * Current connection. handleDisconnected sets it to null, after which late callbacks from the
     * old connection fail the identity checks in BleGattCallback and are ignored.
     */
    private BluetoothGatt gatt;
    private boolean scanning;
    /**
     * Becomes true after the first scan starts. While it is true, startScan passes a null filter
     * list, and resetScanFilter clears it so the next scan is filtered by name again.
     */
    private boolean scanStarted;
    /**
     * True once the app has asked to disconnect. handleDisconnected passes it to endSession before
     * resetStreamState clears it.
     */
    private boolean disconnectRequested;
    /**
     * True between writing the disconnect command and its write confirmation.
     * onCharacteristicWrite tears down only while this and disconnectRequested are both set, so a
     * confirmation that arrives after the timer has already disconnected does nothing.
     */
    private boolean disconnectPending;
    /**
     * Fallback that forces disconnection if no write confirmation arrives. handleDisconnected
     * cancels it and clears it.
     */
    private Timer disconnectTimer;
    /**
     * Looks up a stored label for a lowercased device id, which turns into the displayed id in
     * leScanCallback.
     */
    private DeviceLabelLoader labelLoader;

    /*
     * DATA STORER
     */
    private double lastValue;
    /**
     * 32-entry buffer allocated in initialize. resetStreamState zero-fills it, so resetStreamState
     * must never run before initialize.
     */
    private double[] samples;
    private double sampleRate;
    private int eventCount;
    /**
     * Java-side counters, reset together with the native counters in resetStreamState.
     */
    private int packetCount;
    private int errorCount;
    private int sampleCount;
    private double sumValue;
    /**
     * False after each connection until the first notification arrives, so
     * deviceManager.startSession is called only once per connection.
     */
    private boolean streamStarted;

    /*
     * GATT ATTRIBUTES
     */
    public final UUID
            primaryService = UUID.fromString("00003e70-0000-1000-8000-00805f9b34fb"),
            tempCharacteristic = UUID.fromString("00003ea6-0000-1000-8000-00805f9b34fb"),
            batteryCharacteristic = UUID.fromString("00003eb3-0000-1000-8000-00805f9b34fb"),
            accCharacteristic = UUID.fromString("00003ea3-0000-1000-8000-00805f9b34fb"),
            gsrCharacteristic = UUID.fromString("00003ea8-0000-1000-8000-00805f9b34fb"),
            bvpCharacteristic = UUID.fromString("00003ea1-0000-1000-8000-00805f9b34fb"),
            controlCharacteristic = UUID.fromString("00003eb2-0000-1000-8000-00805f9b34fb"),
            commandCharacteristic = UUID.fromString("00003e71-0000-1000-8000-00805f9b34fb"),
            commandService = UUID.fromString("00003e70-0000-1000-8000-00805f9b34fb"),
            sensorService = UUID.fromString("00003ea0-0000-1000-8000-00805f9b34fb"),
            batteryService = UUID.fromString("00003eb0-0000-1000-8000-00805f9b34fb"),
            clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /*
     * CONNECTION FLAGS
     */
    //Per-characteristic notification flags, reset on initialize
    private boolean
            bvpNotified,
            gsrNotified,
            tempNotified,
            accNotified,
            batteryNotified;



    /*
     * LIST OF ALLOWED DEVICES
     */

    private HashSet<String> allowedSerials;

    /**
     * The intent is ignored and every bind gets the same binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate(){
    }

    /**
     * context stays null when initialize was never called, and in that case no receiver was
     * registered and there is nothing to unregister.
     */
    @Override
    public void onDestroy() {
        // initialize registered the Bluetooth state receiver on the given context
        if (context != null)
            context.unregisterReceiver(stateReceiver);
    }

    /**
     * Only closes the GATT client. This path does not run handleDisconnected, so the device
     * manager gets no endSession or disconnect notification from it.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        closeGatt();
        return super.onUnbind(intent);
    }

    /**
     * Gives in-process clients direct access to the service object through the package-private
     * getService.
     */
    public class LocalBinder extends Binder {
        EmpaLinkBLE getService() {
            return EmpaLinkBLE.this;
        }
    }



    /**
     * gatt is set to null after closing so that later identity checks in the callbacks cannot
     * match the closed object.
     */
    private void closeGatt(){
        if(gatt != null){
            gatt.close();
            gatt = null;
        }
    }

    /**
     * Called from initialize, startStreaming and handleDisconnected. It clears the Java and native
     * counters, restores the default sample rate on both sides and clears both disconnect flags,
     * which ends any graceful disconnection in progress.
     */
    private void resetStreamState() {
        packetCount = errorCount = eventCount = 0;
        EmpaLinkCWrapper.resetCounters();
        Arrays.fill(samples, 0);
        sampleRate = 63.997037;
        EmpaLinkCWrapper.setSampleRate(sampleRate);
        sampleCount = 0;
        sumValue = 0;
        lastValue = 0;
        disconnectRequested = false;
        disconnectPending = false;
    }

    /**
     * Order matters: samples is allocated and EmpaLinkCWrapper.init runs before resetStreamState,
     * which fills the buffer and calls into the native wrapper. The Bluetooth state is read at the
     * end so the listener hears the current state without waiting for a broadcast.
     */
    public void initialize(Context c, EmpaDeviceManager deviceManager) {
        this.context = c;
        this.deviceManager = deviceManager;
        scanning = false;
        bvpNotified = gsrNotified = accNotified = tempNotified = batteryNotified = false;
        streamStarted = false;
        samples = new double[32];

        // Hands the API key and manager to the native side before any packet can reach
        // handlePacket.
        EmpaLinkCWrapper.init(this.deviceManager.apiKey, this.deviceManager);
        resetStreamState();
        // The result is ignored. A missing or disabled adapter only leads to the enable request to
        // the listener, and startScan later checks the adapter again.
        initBluetooth();
        labelLoader = new DeviceLabelLoader(context);

        //Monitor if BT state change
        this.context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        //Get BT state
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        // Reports the state right away, so bluetoothStateChanged fires once during initialization
        // even when no broadcast follows.
        if (defaultAdapter != null)
            handleAdapterState(defaultAdapter.getState());

        EmpaLog.debug(tag, "[EmpaLink] initialize");
    }

    /*
     * BLUETOOTH DEFAULT CONFIGURATION
     */
    private boolean initBluetooth() {
        // Does its work only on the first call. Once bluetoothManager is set, later calls return
        // true at once, even if the adapter was disabled the first time. bluetoothAdapter keeps
        // whatever getAdapter returned, because it is assigned before the enabled check.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                EmpaLog.warn(tag, "Unable to initialize BluetoothManager");
                return false;
            }

            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                EmpaLog.warn(tag, "Bluetooth NOT available!");
                // Asks the listener to prompt the user to enable Bluetooth. The connection setup
                // is not retried here.
                if(deviceManager.statusListener != null)
                    deviceManager.statusListener.didRequestEnableBluetooth();
                return false;
            }
        }
        return true;
    }

    /**
     * START legacy scan without filters
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void startLegacyScan() {
        // startScan uses this only below Lollipop, and the version check additionally limits it to
        // KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            bluetoothAdapter.startLeScan(leScanCallback);
        }
    }

    /**
     * STOP legacy scan without filters
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void stopLegacyScan(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Requests a disconnect and runs the cleanup immediately instead of waiting for the callback.
     * Because handleDisconnected sets gatt to null, the later disconnect callback for this
     * connection fails the identity check and is skipped. gatt must be non-null on entry.
     */
    private void disconnectGatt() {
        gatt.disconnect();
        handleDisconnected();
    }

    @SuppressWarnings("unused")
    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * CONNECT TO SELECTED DEVICE
     */
    @SuppressWarnings("unused")
    public void connectDevice(final BluetoothDevice device) {

        // Stored before connecting so that disconnect can tell a connected or pending session from
        // an idle one.
        this.device = device;

        gatt = null;
        if (gatt != null) {
            EmpaLog.debug(tag, "Try Re-Connecting to sensor " + device.getName() + " @ " + device.getAddress() );

            boolean status =  gatt.connect();
            if (!status) {
                EmpaLog.debug(tag, "BTLE Gatt reconnection failed for device " + device.getName() + " @ " + device.getAddress() + ", GATT: " + gatt);
                gatt = null;
                gattByAddress.remove(device.getAddress());
            }
        }
        if (gatt == null) {
            final String address = device.getAddress();
            EmpaLog.debug(tag, "Connecting to device " + device.getName() + " @ " + address);
            // Picks the connectGatt overload by API level: O and later forces the LE transport and
            // the 1M PHY, M and later forces the LE transport, and older versions use the default
            // transport. autoConnect is false in all three cases, so each is a direct connection
            // attempt.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                gatt = device.connectGatt(context, false, gattCallback,
                        BluetoothDevice.TRANSPORT_LE , BluetoothDevice.PHY_LE_1M_MASK);
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gatt = device.connectGatt(context, false, gattCallback,
                        BluetoothDevice.TRANSPORT_LE);
            }else {
                gatt = device.connectGatt(context, false, gattCallback);
            }
            // Any earlier client for the same address is closed only after the new one exists,
            // which keeps at most one client per address in gattByAddress.
            final BluetoothGatt oldGatt = gattByAddress.get(device.getAddress());
            if (oldGatt != null) {
                oldGatt.close();
            }
            gattByAddress.put(address, gatt);

            EmpaLog.debug(tag, "BTLE Gatt created for device " + device.getName() + " @ " + device.getAddress() + ", GATT: " + gatt );

        }
    }

    /**
     * Write DESCRIPTOR
     * @param service   UUID of the service
     * @param characteristic    UUID of the Characteristic from which can be enabled the notification
     */
    @SuppressWarnings("unused")
    public void enableNotification(UUID service, UUID characteristic) {
        // Enables local notification delivery, then writes the enable value to the 0x2902 client
        // configuration descriptor. The result comes back in onDescriptorWrite, which starts the
        // next step. It requires finished service discovery and an existing service,
        // characteristic and descriptor, because each lookup is dereferenced directly.
        BluetoothGattCharacteristic ch = gatt.getService(service).getCharacteristic(characteristic);
        gatt.setCharacteristicNotification(ch, true);
        BluetoothGattDescriptor desc = ch.getDescriptor(clientConfigUuid);
        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(desc);
    }

    /**
     * LEGACY SCAN CONFIGURATION
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        // Single parsing point for both scan paths. It rejects unnamed devices and names without
        // the expected brand text. Type 3 names and names longer than 19 characters yield id and
        // version from the name, while shorter names yield them from the advertising bytes. It
        // then builds the displayed id, description, firmware text and allowed flag, and reports
        // the result to the listener.
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            EmpaLog.debug(tag, "LeScanCallback onLeScan, device: " + device + " rssi " + rssi + " scanRecord" + scanRecord);
            String deviceName = device.getName();
            if (deviceName == null) {
                return;
            }
            if (!deviceName.contains("Obrorix")){
                return;
            }
            // After trim, the name is split on single spaces, and the version-from-name branches
            // require exactly four tokens.
            String[] tmp = deviceName.trim().split(" ");
            DeviceInfo deviceInfo = new DeviceInfo();
            if (deviceName.contains("Obrorix E3")) {
                deviceInfo.deviceType = 3;
                deviceInfo.hwPlus = 3;
                String fwStr = tmp[tmp.length - 1];
                if (fwStr.equals("")) fwStr = "00000";
                // The third token is the device id. The last token's first two digits become
                // hwMinus and the next three become fwPlus; for example, "12345" gives hwMinus 12
                // and fwPlus 345.
                if (tmp.length == 4) {
                    deviceInfo.deviceId = tmp[2];
                    deviceInfo.hwMinus = Integer.parseInt(fwStr.substring(0, 2));
                    deviceInfo.fwPlus = Integer.parseInt(fwStr.substring(2, 5));
                } else {
                    EmpaLog.warn(tag, "Device version not supported!");
                    return;
                }
            } else {
                // Names of at most 19 characters carry no version, so it is read from the raw
                // advertising record. At least 26 bytes are required because the last copy reads
                // indices 17 to 25.
                if (deviceName.length() <= 19) {
                    if (scanRecord == null || scanRecord.length < 26) {
                        EmpaLog.warn(tag, "LeScanCallback onLeScan, advertising data too short for device: " + deviceName);
                        return;
                    }
                    byte[] serial = new byte[5];
                    // The serial comes from record bytes 8 to 12, and the hardware, firmware and
                    // battery fields from bytes 17 to 25.
                    System.arraycopy(scanRecord, 8, serial, 0, 5);
                    byte[] fwBleHw = new byte[9];
                    System.arraycopy(scanRecord, 17, fwBleHw, 0, 9);
                    deviceInfo.deviceType = 4;
                    // Each byte is masked with 0xFF so it is read as unsigned 0 to 255 instead of
                    // a negative Java byte.
                    deviceInfo.hwPlus = (fwBleHw[0] & 0xFF);
                    deviceInfo.hwMinus = (fwBleHw[1] & 0xFF);
                    deviceInfo.fwPlus = (fwBleHw[2] & 0xFF);
                    deviceInfo.fwMinus = (fwBleHw[3] & 0xFF);
                    deviceInfo.fwRed = (fwBleHw[4] & 0xFF);
                    // fwBlue and battery are 16-bit little-endian values; for example, the bytes
                    // 0x34 and 0x12 give 0x1234, which is 4660.
                    deviceInfo.fwBlue = (fwBleHw[5] & 0xFF) + ((fwBleHw[6] & 0xFF) << 8);
                    deviceInfo.battery = (fwBleHw[7] & 0xFF) + ((fwBleHw[8] & 0xFF) << 8);
                    byte[] shortSerial = new byte[3];
                    // The id is the hex text of the last three serial bytes, record indices 10 to
                    // 12.
                    System.arraycopy(serial, 2, shortSerial, 0, 3);
                    deviceInfo.deviceId = FileHasher.toHex(shortSerial);
                } else {
                    deviceInfo.deviceType = 4;
                    deviceInfo.hwPlus = 4;
                    String fwStr = tmp[tmp.length - 1];
                    if (fwStr.equals("")) fwStr = "00000";
                    if (tmp.length == 4) {
                        deviceInfo.deviceId = tmp[2];
                        deviceInfo.hwMinus = Integer.parseInt(fwStr.substring(0, 2));
                        deviceInfo.fwPlus = Integer.parseInt(fwStr.substring(2, 5));
                    } else {
                        EmpaLog.warn(tag, "Device version not supported!");
                        return;
                    }

                }
            }
            // Lowercased so that label lookups and the allowedSerials check all compare against
            // one case.
            deviceInfo.deviceId = deviceInfo.deviceId.toLowerCase();
            String label = labelLoader.getLabel(deviceInfo.deviceId);
            String deviceType = "";
            String prettyDeviceId = "";
            if (deviceInfo.deviceType == 3) {
                deviceType = "Obrorix E3";
            } else if (deviceInfo.deviceType == 4) {
                deviceType = "Obrorix E4";
            }
            // A label is used only when it differs from the raw id.
            if (label != null && !label.equals(deviceInfo.deviceId)) {
                if (deviceInfo.deviceType == 3) {
                    if (label.length() > 6) {
                        // For type 3, the first six characters are dropped; for example, the label
                        // "abcdef123" is shown as "123".
                        prettyDeviceId = label.substring(6);
                    } else {
                        prettyDeviceId = deviceInfo.deviceId;
                    }
                }
                else if (deviceInfo.deviceType == 4) {
                    if (label.length() > 0) {
                        // For type 4, the label is parsed as a decimal number and printed as "A"
                        // followed by five uppercase hex digits; for example, "255" becomes
                        // "A000FF".
                        prettyDeviceId = String.format("A%05X", Integer.parseInt(label));
                    } else {
                        prettyDeviceId = deviceInfo.deviceId;
                    }
                }
            } else {
                prettyDeviceId = deviceInfo.deviceId;
            }

            String detailedDescription = deviceType + " - " + prettyDeviceId;

            deviceInfo.label = prettyDeviceId;

            DiscoveredDevice discoveredDevice = new DiscoveredDevice();
            discoveredDevice.description = detailedDescription;
            discoveredDevice.label = prettyDeviceId;
            discoveredDevice.device = device;
            // For example, fwPlus 1, fwMinus 2, fwRed 3 and fwBlue 4660 produce "FW 1.2.3 (4660)".
            discoveredDevice.firmwareVersion = String.format("FW %d.%d.%d (%d)", deviceInfo.fwPlus, deviceInfo.fwMinus, deviceInfo.fwRed, deviceInfo.fwBlue);
            discoveredDevice.deviceId = deviceInfo.deviceId;
            discoveredDevice.name = deviceName;

            discoveredDevice.deviceInfo = deviceInfo;
            String address = device.getAddress();
            if (address != null) {
                // The address is reversed in its last three octets; for example,
                // "AA:BB:CC:DD:EE:FF" appends "ffeedd" to the displayed name.
                String[] addressParts = address.split(":");
                if (addressParts.length == 6) {
                    // append the last three address bytes to the name
                    deviceName += " " + (addressParts[5]+addressParts[4]+addressParts[3]).toLowerCase();
                    discoveredDevice.name = deviceName;
                }
            }
            // Devices with an empty id are only logged and never reported to the listener.
            if (deviceInfo.deviceId.length() > 0) {
                boolean isAllowed = true;
                // In EmpaLink mode, a device is allowed only if its id is in allowedSerials, which
                // startScan loaded. Otherwise every device is allowed.
                if (deviceManager.isEmpaLink()) {
                    isAllowed = deviceManager.isEmpaLink() && allowedSerials.contains(deviceInfo.deviceId);
                }
                discoveredDevice.allowed = isAllowed;
                EmpaLog.debug(tag, "LeScanCallback onLeScan, device found: "+discoveredDevice.name + " • " + discoveredDevice.label + " • " + discoveredDevice.firmwareVersion + " • " + discoveredDevice.allowed );
                deviceManager.statusListener.didDiscoverDevice(discoveredDevice, detailedDescription, rssi, isAllowed);
            } else {
                EmpaLog.warn(tag, "LeScanCallback onLeScan, broken device found: " + discoveredDevice.name + " • " + discoveredDevice.label + " • " + discoveredDevice.firmwareVersion );
            }
        }
    };

    /**
     * SENSOR SCAN CONFIGURATION
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static final class SensorScanCallback extends ScanCallback {

        private final String tag = "E4ScanHandler";
        /**
         * One instance is shared across service instances because stopScan must pass the same
         * callback object that startScan registered. startScan rebinds its listener and manager on
         * every call.
         */
        static SensorScanCallback sharedInstance;
        private BluetoothAdapter.LeScanCallback leCallback;
        private EmpaDeviceManager deviceManager;

        @SuppressWarnings("deprecation")
        public SensorScanCallback(BluetoothAdapter.LeScanCallback _leCallback, EmpaDeviceManager _deviceManager) {
            leCallback = _leCallback;
            deviceManager = _deviceManager;
        }

        /**
         * Batch results are only counted in the log and never forwarded to leCallback.
         */
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            EmpaLog.debug(tag, "SensorScanner onBatchScanResults, results: " + results.size() );
        }

        /**
         * Turns the error code into a log message, and the raw code goes to the listener
         * unchanged.
         */
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            String errorMsg;
            switch (errorCode) {
                case SCAN_FAILED_ALREADY_STARTED:
                    errorMsg = "Scan failed: a BLE scan with the same settings is already started by the app";
                    break;
                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    errorMsg = "Scan failed: app cannot be registered";
                    break;
                case SCAN_FAILED_INTERNAL_ERROR:
                    errorMsg = "Scan failed: internal error";
                    break;
                case SCAN_FAILED_FEATURE_UNSUPPORTED:
                    errorMsg = "Scan failed: power optimized scan feature is not supported";
                    break;
                default:
                    errorMsg = "Scan failed with unknown error (errorCode=" + errorCode + ")";
                    break;
            }

            EmpaLog.warn(tag, errorMsg);
            deviceManager.statusListener.didFailedScanning(errorCode);
        }

        /**
         * Passes the device, RSSI and raw advertising bytes to the legacy callback so that all
         * parsing happens in one place. A mismatch between the cached and the advertised name is
         * only logged, and leCallback uses device.getName(). Any exception, including one thrown
         * while parsing inside onLeScan, is caught here and logged.
         */
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            EmpaLog.debug(tag, "SensorScanner onScanResult, callbackType: " + callbackType + " result " + result );
            try {
                BluetoothDevice device = result.getDevice();
                int rssi = result.getRssi();
                ScanRecord scanRecord = result.getScanRecord();
                byte[] scanRecordBytes = scanRecord.getBytes();
                String deviceName = device.getName();
                String deviceScanName = scanRecord.getDeviceName();
                if (deviceName == null && deviceScanName != null) {
                    EmpaLog.debug(tag, "SensorScanner onScanResult, bad deviceName but found deviceScanName: " + deviceScanName);
                } else if (deviceName != null && deviceScanName != null && !deviceName.equals(deviceScanName)) {
                    EmpaLog.debug(tag, "SensorScanner onScanResult, deviceName and deviceScanName found but not equals, deviceScanName: "+deviceScanName+" deviceName: "+deviceName);
                }

                leCallback.onLeScan(device, rssi, scanRecordBytes);

            } catch (Exception e) {
                EmpaLog.debug(tag, "onScanResult failed decoding advertising packet", e);
            }
        }
    }

    @SuppressWarnings("unused")
    public void resetScanFilter(){
        scanStarted = false;
    }

    /**
     * START scanning if Bluetooth is on
     */
    @SuppressWarnings("unused")
    public void startScan() {
        if (bluetoothAdapter == null)
            return;
        if (!bluetoothAdapter.isEnabled()) {
            return;
        }

        if (deviceManager.isEmpaLink()) {
            allowedSerials = this.deviceManager.configManager.getDevices();
            if (allowedSerials == null)
                throw new EmpaRuntimeException("Configuration profile not valid");
        }

        scanning = true; //we are officially scanning!

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Reuses the process-wide callback and points it at this service's callback and
            // manager, so results reach the current instance.
            if (SensorScanCallback.sharedInstance == null) {
                SensorScanCallback.sharedInstance = new SensorScanCallback(this.leScanCallback, this.deviceManager);
            }
            SensorScanCallback.sharedInstance.deviceManager = this.deviceManager;
            SensorScanCallback.sharedInstance.leCallback = this.leScanCallback;

            BluetoothLeScanner bluetoothLeScanner;
            ScanSettings scanSettings;
            List<ScanFilter> filters = null;

            // From M on, the settings add aggressive matching and report every matching
            // advertisement. Below M, only the low-latency scan mode is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // This ScanSettings.Builder uses functions not available in APIs lower than M
                bluetoothLeScanner =  bluetoothAdapter.getBluetoothLeScanner();
                scanSettings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE )
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .build();

                // Only the first scan after a reset filters by exact device name. Later calls pass
                // null filters, which scans without filtering.
                if (!scanStarted) {
                    filters = new ArrayList<>();
                    ScanFilter filter = new ScanFilter.Builder()
                            .setDeviceName("Obrorix E4")
                            .build();
                    filters.add(filter);
                }
            } else {
                bluetoothLeScanner =  bluetoothAdapter.getBluetoothLeScanner();
                scanSettings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();

                if (!scanStarted) {
                    filters = new ArrayList<>();
                    ScanFilter filter = new ScanFilter.Builder()
                            .setDeviceName("Obrorix E4")
                            .build();
                    filters.add(filter);
                }
            }

            bluetoothLeScanner.startScan(filters, scanSettings, SensorScanCallback.sharedInstance);

            scanStarted = true;

        } else {
            startLegacyScan();
        }
    }

    /**
     * STOP scanning if Bluetooth is on
     */
    @SuppressWarnings("unused")
    public void stopScan() {
        if (bluetoothAdapter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothLeScanner bluetoothLeScanner =  bluetoothAdapter.getBluetoothLeScanner();
                if (bluetoothLeScanner != null) {
                    bluetoothLeScanner.stopScan(SensorScanCallback.sharedInstance);
                }
            } else {
                stopLegacyScan();
            }
        }
        scanning = false;
    }


    /*
    * GATT connections indexed by device address.
    */
    private HashMap<String, BluetoothGatt> gattByAddress = new HashMap<>();

    /**
     * Obrorix E4 GATT Callback
     */
    private final BleGattCallback gattCallback = new BleGattCallback();
    /**
     * Connection state changes arrive on a Bluetooth stack thread and are posted to the main
     * looper. The other callbacks run directly on that thread. Duplicate state events are filtered
     * through this object's own gatt and lastNewState fields.
     */
    private class BleGattCallback extends BluetoothGattCallback {

        /**
         * Last client seen in onConnectionStateChange, kept apart from the service's gatt and used
         * only for duplicate filtering and posted work.
         */
        private BluetoothGatt gatt = null;
        private int lastStatus   = -1;
        private int lastNewState = -1;

        private Handler handler = new Handler(Looper.getMainLooper());
        /**
         * The check runs again on the main thread because the service may have dropped or replaced
         * the connection after the post. On a match, it clears streamStarted, tells the manager,
         * and starts discovery, which leads to onServicesDiscovered.
         */
        private void handleGattConnected(final BluetoothGatt gatt) {
            if (EmpaLinkBLE.this.gatt == null || !gatt.equals(EmpaLinkBLE.this.gatt)) {
                EmpaLog.debug(tag, "[EmpaLink] didConnect • skipped");
            }
            else {
                streamStarted = false;
                EmpaLog.debug(tag, "[EmpaLink] device connected");
                deviceManager.onConnectionEstablished();
                EmpaLinkBLE.this.gatt.discoverServices();
            }
        }

        /**
         * Ignores the event when the service has already moved past this connection, for example
         * after disconnectGatt already cleaned up.
         */
        private void handleGattDisconnected(final BluetoothGatt gatt) {
            if (EmpaLinkBLE.this.gatt == null || !gatt.equals(EmpaLinkBLE.this.gatt)) {
                EmpaLog.debug(tag, "[EmpaLink] didDisconnect • skipped");
            }
            else {
                EmpaLog.debug(tag, "[EmpaLink] device disconnected");
                handleDisconnected();
            }
        }

        /**
         * Called from handleDisconnected, so the first event of the next connection always counts
         * as new.
         */
        public void reset() {
            gatt          = null;
            lastStatus    = -1;
            lastNewState  = -1;
        }

        /*
         * GATT STATE CHANGED
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt _gatt, final int status, final int newState) {
            super.onConnectionStateChange(_gatt, status, newState);

            EmpaLog.debug(tag, "[EmpaLink] onConnectionStateChange • gatt "+_gatt+" status "+status+" newState "+newState);

            final boolean isNewGatt   = (gatt == null || !_gatt.equals(gatt));
            final boolean isNewState  =  (lastNewState != newState);

            gatt = _gatt;

            lastStatus    = status;
            lastNewState  = newState;

            if ( ! isNewGatt && ! isNewState ) {
                EmpaLog.debug(tag, "[EmpaLink] onConnectionStateChange • skipped, gatt "+_gatt+" status "+status+" newState "+newState);
            }
            else {
                // post to the main thread
                if ( newState == BluetoothGatt.STATE_CONNECTED && lastStatus == BluetoothGatt.GATT_SUCCESS ) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The runnable reads this callback's gatt field when it runs, which by
                            // then may hold the client from a later event.
                            handleGattConnected(gatt);
                        }
                    });
                }
                else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleGattDisconnected(gatt);
                        }
                    });
                }
            }
        }

        /*
        * WRITE DESCRIPTOR
        */
        @Override
        public void onDescriptorWrite(BluetoothGatt _gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(_gatt, descriptor, status);

            if (EmpaLinkBLE.this.gatt == null || ! _gatt.equals(EmpaLinkBLE.this.gatt)) {
                EmpaLog.debug(tag, "[EmpaLink] onDescriptorWrite wrong gatt "+_gatt+((EmpaLinkBLE.this.gatt == null) ? " • btGatt <null>" : ""));
                return;
            }

            UUID characteristicUUID = descriptor.getCharacteristic().getUuid();
            EmpaLog.debug(tag, "[EmpaLink] onDescriptorWrite " + characteristicUUID.toString() + "status: " + status);

            if (clientConfigUuid.equals(descriptor.getUuid())) {

                if (bvpCharacteristic.equals(characteristicUUID)) {
                    EmpaLog.debug(tag, "[EmpaLink] onDescriptorWrite (BVP_CHARACTERISTIC) " + characteristicUUID.toString() + " • enabling GSR_CHARACTERISTIC");
                    enableNotification(sensorService, gsrCharacteristic);

                } else if (gsrCharacteristic.equals(characteristicUUID)) {
                    EmpaLog.debug(tag, "[EmpaLink] onDescriptorWrite (GSR_CHARACTERISTIC) " + characteristicUUID.toString() + " • enabling ACC_CHARACTERISTIC");
                    enableNotification(sensorService, accCharacteristic);

                } else if (accCharacteristic.equals(characteristicUUID)) {
                    EmpaLog.debug(tag, "[EmpaLink] onDescriptorWrite (ACC_CHARACTERISTIC) " + characteristicUUID.toString() + " • enabling  ST_CHARACTERISTIC");
                    enableNotification(sensorService, tempCharacteristic);

                } else if (tempCharacteristic.equals(characteristicUUID)) {
                    EmpaLog.debug(tag, "[EmpaLink] onDescriptorWrite (ST_CHARACTERISTIC) " + characteristicUUID.toString() + " • enabling BATTERY_CHARACTERISTIC");
                    enableNotification(batteryService, batteryCharacteristic);

                } else if (batteryCharacteristic.equals(characteristicUUID)) {
                    EmpaLog.debug(tag, "[EmpaLink] onDescriptorWrite (BATTERY_CHARACTERISTIC) " + characteristicUUID.toString() + " • enabling CONTROL_CHARACTERISTIC");
                    enableNotification(batteryService, controlCharacteristic);

                } else if (controlCharacteristic.equals(characteristicUUID)) {
                    EmpaLog.debug(tag, "[EmpaLink] onDescriptorWrite (CONTROL_CHARACTERISTIC) " + characteristicUUID.toString() + " • initStreaming");
                    startStreaming();
                }
            }
        }

        /*
        * WRITE CHARACTERISTIC
        */
        @Override
        public void onCharacteristicWrite(BluetoothGatt _gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(_gatt, characteristic, status);

            if (EmpaLinkBLE.this.gatt == null || ! _gatt.equals(EmpaLinkBLE.this.gatt)) {
                EmpaLog.debug(tag, "[EmpaLink] onCharacteristicWrite wrong gatt "+_gatt+((EmpaLinkBLE.this.gatt == null) ? " • btGatt <null>" : ""));
                return;
            }

            EmpaLog.debug(tag, "[EmpaLink] onCharacteristicWrite " + characteristic.toString() + " status: " + status);
            UUID uuid = characteristic.getUuid();

            if (uuid.equals(commandCharacteristic)) {
                if (disconnectRequested && disconnectPending) {
                    disconnectPending = false;
                    disconnectGatt();
                }
            }
        }

        /*
        * CHARACTERISTIC CHANGED
        */
        @Override
        public void onCharacteristicChanged(final BluetoothGatt _gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(_gatt, characteristic);

            if (EmpaLinkBLE.this.gatt == null || ! _gatt.equals(EmpaLinkBLE.this.gatt)) {
                EmpaLog.debug(tag, "[EmpaLink] onCharacteristicChanged • invalid gatt "+(_gatt == null ? "<null>" : _gatt)+" current gatt: "+EmpaLinkBLE.this.gatt);
                return;
            }

            // start the session on the first packet received
            if ( ! streamStarted ) {
                streamStarted = true;
                EmpaLog.debug(tag, "[EmpaLink] onCharacteristicChanged • startStreaming");
                deviceManager.startSession();
            }

            byte[] characteristicValue;
            characteristicValue = characteristic.getValue();
            byte[] packet = new byte[characteristicValue.length + 1];
            System.arraycopy(characteristicValue, 0, packet, 1, characteristicValue.length);

            UUID uuid = characteristic.getUuid();
            if (bvpCharacteristic.equals(uuid)) {
                packet[0] = (byte) 0x14;
                EmpaLinkCWrapper.handlePacket(packet, 0);
            } else if (accCharacteristic.equals(uuid)) {
                packet[0] = (byte) 0x1C;
                EmpaLinkCWrapper.handlePacket(packet, 2);
            } else if (gsrCharacteristic.equals(uuid)) {
                packet[0] = (byte) 0x18;
                EmpaLinkCWrapper.handlePacket(packet, 1);
            } else if (tempCharacteristic.equals(uuid)) {
                packet[0] = (byte) 0x20;
                EmpaLinkCWrapper.handlePacket(packet, 3);
            } else if (batteryCharacteristic.equals(uuid)) {
                packet[0] = (byte) 0x2D;
                EmpaLinkCWrapper.handlePacket(packet, 4);
            } else if (controlCharacteristic.equals(uuid)) {
                packet[0] = (byte) 0xF0;
                EmpaLinkCWrapper.handlePacket(packet, 5);
                EmpaLog.debug(tag, "[EmpaLink] onCharacteristicChanged ••• TAG MARKED");
            }
        }

        /*
        * READ DESCRIPTOR
        */
        @Override
        public void onDescriptorRead(BluetoothGatt _gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(_gatt, descriptor, status);
            if (EmpaLinkBLE.this.gatt == null || ! _gatt.equals(EmpaLinkBLE.this.gatt)) {
                EmpaLog.debug(tag, "[EmpaLink] onDescriptorRead wrong gatt "+_gatt+((EmpaLinkBLE.this.gatt == null) ? " • btGatt <null>" : ""));
                return;
            }
            EmpaLog.debug(tag, "[EmpaLink] onDescriptorRead " + descriptor.toString() + " status: " + status);
        }

        /*
         * SERVICE DISCOVERED
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt _gatt, int status) {
            super.onServicesDiscovered(_gatt, status);
            EmpaLog.debug(tag, "[EmpaLink] device connected • services discovered • enabling BVP_CHARACTERISTIC");
            enableNotification(sensorService, bvpCharacteristic);
        }
    }

    /*
        * BLUETOOTH STATE MONITOR
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        // A missing EXTRA_STATE gives BluetoothAdapter.ERROR, which matches no case in
        // handleAdapterState but still notifies the listener.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                handleAdapterState(state);
            }
        }
    };



    /**
     * Known states are only logged. The listener is notified for every state, including unknown
     * ones, and scanning and connections are left unchanged.
     */
    private void handleAdapterState(int state) {
        switch(state){
            case BluetoothAdapter.STATE_OFF:
                Log.d(tag, ":::: BluetoothAdapter: Bluetooth off");
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                Log.d(tag, ":::: BluetoothAdapter: Turning Bluetooth off...");
                break;
            case BluetoothAdapter.STATE_ON:
                Log.d(tag, ":::: BluetoothAdapter: Bluetooth on");
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                Log.d(tag, ":::: BluetoothAdapter: BluetoothAdapter: Turning Bluetooth on...");
                break;
        }
        if (deviceManager.statusListener != null)
            deviceManager.statusListener.bluetoothStateChanged();
    }


    /**
     * With no device or no client, only a pending client is torn down immediately. Otherwise it
     * writes the disconnect byte, and teardown follows either the write confirmation or the 2000
     * ms timer, whichever comes first. A missing command characteristic or a write that cannot be
     * queued tears down at once.
     */
    public void disconnect() {
        EmpaLog.debug(tag,"disconnection requested");

        if(device == null || gatt == null){
            if(gatt != null) {
                disconnectGatt();
                EmpaLog.debug(tag,"cancelled pending connection");
            }
            return;
        }

        // mark the disconnection as requested by the app
        disconnectRequested = true;

        BluetoothGattCharacteristic gattChar = getCommandCharacteristic();
        if (gattChar == null) {
            EmpaLog.error(tag, "Can't find command characteristic");
            disconnectGatt();
            return;
        }

        byte[] arr = new byte[]{0xA};
        gattChar.setValue(arr);

        // tell E4 that disconnection is requested
        disconnectPending = true;
        Boolean res = gatt.writeCharacteristic(gattChar);
        if (!res) {
            EmpaLog.error(tag, "Can't write disconnect request");
            disconnectGatt();
            return;
        }
        EmpaLog.debug(tag, "written disconnection byte");

        // The task runs on the Timer's own thread after 2000 ms and disconnects only while gatt is
        // still set, which a confirmation-driven teardown would already have cleared.
        try {
            disconnectTimer = new Timer();
            try {
                disconnectTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        EmpaLog.debug(tag, "disconnectionByteTimeout fired");
                        if (gatt != null) {
                            disconnectGatt();
                        }
                        else {
                            EmpaLog.error(tag, "disconnectionByteTimeout fired, but skipped (btGatt already null)");
                        }
                    }
                }, 2000L);
            }
            catch (Exception e) {
                EmpaLog.debug(tag, "disconnectionByteTimeout exception, maybe cancelled while scheduling", e);
                disconnectTimer = null;
            }
        }
        catch (Exception e) {
            EmpaLog.debug(tag, "disconnectionByteTimeout exception", e);
            disconnectTimer = null;
        }
    }

    /**
     * Order matters: gatt is cleared first so late callbacks from this connection are ignored, the
     * duplicate filter is reset for the next connection, and endSession reads disconnectRequested
     * before resetStreamState clears it. The listener is notified last.
     */
    private void handleDisconnected() {
            EmpaLog.debug(tag,"afterDisconnection • start");

            gatt = null;
            gattCallback.reset();
            disconnectPending = false;

            EmpaLog.debug(tag,"now btGatt is null");

            if (disconnectTimer != null) {
                try {
                    disconnectTimer.cancel();
                }
                catch (Exception e) {
                }
            }
            disconnectTimer = null;

            deviceManager.endSession(disconnectRequested);

            resetStreamState();

            deviceManager.notifyDisconnected();
            EmpaLog.debug(tag, "afterDisconnection • end • disconnection notified");
    }

    /**
     * RETRIEVE COMMAND CHARACTERISTIC
     */
    public BluetoothGattCharacteristic getCommandCharacteristic() {
        BluetoothGattService srv = gatt.getService(commandService );
        if (srv == null) {
            EmpaLog.warn(tag, "Command service is null");
            return null;
        } else {
            BluetoothGattCharacteristic characteristic = srv.getCharacteristic(commandCharacteristic);
            if (characteristic == null) {
                EmpaLog.warn(tag, "Command characteristic is null");
                return null;
            }
            return characteristic;
        }
    }

    /**
     * INITIALIZE STREAMING
     */
    boolean startStreaming() {
        deviceManager.beforeStreaming();

        BluetoothGattCharacteristic gattChar = getCommandCharacteristic();
        if (gattChar == null) {
            EmpaLog.error(tag, "Can't find command characteristic");
            return false;
        }

        resetStreamState();

        byte[] arr = new byte[5];
        arr[0] = 0x1;
        long date = System.currentTimeMillis() / 1000;
        // Only bytes 0 to 3 of the little-endian long are sent; for example, 0x12345678 is sent as
        // 78 56 34 12.
        byte[] lArr = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(date).array();
        arr[1] = lArr[0];
        arr[2] = lArr[1];
        arr[3] = lArr[2];
        arr[4] = lArr[3];

        gattChar.setValue(arr);
        Boolean res = gatt.writeCharacteristic(gattChar);
        if (!res) {
            EmpaLog.error(tag, "Error on startStreaming");
            return false;
        }
        return true;
    }
}
