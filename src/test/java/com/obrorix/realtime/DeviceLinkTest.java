/*
 * Exercises EmpaLinkManager against a Wristband that advertises and answers through Robolectric's
 * Bluetooth shadows. The test covers advertisement parsing, the connect command, calibration, live
 * values, the timeouts and the on-disk recording. EmpaLinkManager.instance is shared, so setUp
 * re-initialises its device manager and installs listeners that record statuses and discoveries.
 * tearDown cancels discovery, resets values, drops the device manager and forces READY. Timers
 * advance only when the main looper is idled, so idleFor(n) stands for n seconds to the manager.
 */
package com.obrorix.realtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.obrorix.empalink.DiscoveredDevice;
import com.obrorix.empalink.status.ConnectionStatus;
import com.obrorix.host.AppHost;
import com.obrorix.host.Wristband;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Discovery, connection, streaming, timeouts, disconnection and recording, from EmpaLinkManager. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {
    private final EmpaLinkManager manager = EmpaLinkManager.instance;
    private final Wristband band = new Wristband("00:11:22:AA:BB:CC", "a1b2c3", 1, 0, 2, 1, 0, 4660);
    private final List<ConnectionStatus> statuses = new ArrayList<>();
    /**
     * Each published list is copied, so later changes to the manager's list cannot alter what was
     * recorded.
     */
    private final List<List<DiscoveredDevice>> discoveries = new ArrayList<>();

    @Before
    public void setUp() {
        AppHost.prepare();
        manager.initDeviceManager(RuntimeEnvironment.getApplication());
        // Idling lets the work that initialisation posted to the main looper run before the
        // listeners are set.
        idle();
        manager.setOnStatusChangedListener(new EmpaLinkManager.StatusChangedListener() {
            public void onStatusChanged(ConnectionStatus status) { statuses.add(status); }
            public void onBluetoothStateChanged() {}
            public void onEnableBluetoothRequested() {}
            public void onBatteryLevel(float value) {}
        });
        manager.setOnDiscoveryListener(new EmpaLinkManager.DiscoveryListener() {
            public void onDevicesDiscovered(List<? extends DiscoveredDevice> devices) { discoveries.add(new ArrayList<>(devices)); }
            public void onDiscoveryFailed() {}
        });
    }

    @After
    public void tearDown() {
        manager.cancelDiscovery();
        manager.resetModelValues();
        manager.setDeviceManager(null);
        // The shared manager is left in READY, so the next test begins from the same status.
        manager.didUpdateStatus(ConnectionStatus.READY);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private DiscoveredDevice discover() {
        manager.requestDiscover();
        band.advertise(88);
        idle();
        // The newest published list is read, and its first entry must be the band that has just
        // advertised with battery 88.
        return discoveries.get(discoveries.size() - 1).get(0);
    }

    /** As the picker does: discovery ends, then the device is selected. */
    private void select() {
        DiscoveredDevice device = discover();
        manager.cancelDiscovery();
        manager.selectDevice(device);
        idle();
    }

    private void connect() {
        select();
        // Once the band accepts, the manager has already sent its start command, and the first
        // streamed packet is what moves it on to CONNECTED.
        band.acceptConnection();
    }

    private static float[] samples(int count, float value) {
        float[] samples = new float[count];
        java.util.Arrays.fill(samples, value);
        return samples;
    }

    @Test
    public void discoveryParsesTheAdvertisementAndLoopsUntilCancelled() {
        DiscoveredDevice device = discover();
        assertEquals(ConnectionStatus.DISCOVERING, manager.getLastStatus());
        assertEquals("a1b2c3", device.deviceId);
        assertEquals("A02933", device.label);
        // The name ends with the last three bytes of the band's address AA:BB:CC, in reverse order
        // and lower case.
        assertEquals("Obrorix E4 ccbbaa", device.name);
        assertEquals("FW 2.1.0 (4660)", device.firmwareVersion);
        assertEquals(88, device.deviceInfo.battery);
        assertTrue(device.allowed);

        int published = discoveries.size();
        // Five seconds on, the discovery loop publishes again. The list is either empty or holds
        // the very same DiscoveredDevice object, so a device seen again is not recreated.
        idleFor(5);
        assertEquals(published + 1, discoveries.size());
        assertTrue(discoveries.get(published).isEmpty() || discoveries.get(published).get(0) == device);
        idleFor(1);
        assertEquals(ConnectionStatus.DISCOVERING, manager.getLastStatus());
        // A second later the scanner still has an active scan, showing the loop restarts scanning
        // on its own until discovery is cancelled.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());

        manager.cancelDiscovery();
        assertEquals(ConnectionStatus.READY, manager.getLastStatus());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void connectionStartsStreamingAndCalibratesOn400Packets() {
        List<EmpaLinkManager.AcquisitionStatus> acquisition = new ArrayList<>();
        manager.setOnAcquisitionStatusListener(acquisition::add);
        connect();
        assertEquals(ConnectionStatus.CONNECTING, manager.getLastStatus());
        assertEquals(1, band.lastCommand()[0]);
        assertEquals(5, band.lastCommand().length);

        band.streamBvp(samples(4, 0.5f));
        assertEquals(ConnectionStatus.CONNECTED, manager.getLastStatus());
        // Calibration lasts 400 BVP samples, 4 here and 396 below. After that the counter stands
        // at 400, and the acquisition listener has heard calibrating, then acquiring, once each.
        assertTrue(manager.getCalibrating());
        band.streamBvp(samples(396, 0.5f));
        assertFalse(manager.getCalibrating());
        assertEquals(400, manager.getBvpCounter());
        assertEquals(List.of(EmpaLinkManager.AcquisitionStatus.calibrating, EmpaLinkManager.AcquisitionStatus.acquiring), acquisition);
    }

    @Test
    public void liveValuesReachTheManagerWithEpochTimestamps() {
        List<Double> bvpTimes = new ArrayList<>();
        List<Float> heartRates = new ArrayList<>();
        List<Integer> wrist = new ArrayList<>();
        double[] tag = new double[1];
        manager.setOnRealtimeBVPValueListener((value, timestamp) -> bvpTimes.add(timestamp));
        manager.setOnRealtimeHRValueListener(heartRates::add);
        manager.setOnWristStatusListener(wrist::add);
        manager.setOnTagMarkedListener(timestamp -> tag[0] = timestamp);
        connect();
        // now is taken after connecting, and the timestamps below must fall within 2 s of it,
        // which shows they are epoch seconds.
        double now = System.currentTimeMillis() / 1000.0;

        // a beat every 48 samples at 64 Hz: 0.75 s between beats, 80 bpm
        float[] bvp = new float[480];
        for (int i = 0; i < bvp.length; i++) {
            bvp[i] = (float) Math.sin(2 * Math.PI * i / 48);
        }
        band.streamBvp(bvp);
        band.streamGsr(0.0f, 1.25f, -2.5f);
        band.streamAcceleration(10, -20, 30);
        band.streamTemperature(33.5f);
        band.streamBattery(75);
        band.pressButton();

        assertEquals(now, bvpTimes.get(0), 2.0);
        // Samples 63 and 64 sit one 64 Hz period, 1/64 s, apart.
        assertEquals(1 / 64.0, bvpTimes.get(64) - bvpTimes.get(63), 1e-3);
        assertEquals(80f, heartRates.get(0), 0.5f);
        assertEquals(80f, manager.getAverageHR(), 0.5f);
        assertEquals(0.75f, manager.getLastIbi(), 0.02f);
        assertEquals(List.of(0, 1), wrist);
        // The GSR packet's last value is -2.5, and the manager keeps its absolute value, 2.5.
        assertEquals(2.5f, manager.getLastAbsGsr(), 1e-6f);
        assertEquals(33.5f, manager.getLastTemperature(), 1e-6f);
        // A battery packet of 75 is kept as a fraction, 0.75.
        assertEquals(0.75f, manager.getLastBatteryLevel(), 1e-6f);
        assertEquals(now, tag[0], 2.0);
    }

    @Test
    public void timeoutsEndAStalledLinkAndTheHeartRate() {
        select();
        // Twenty-one seconds is one second past the 20 s connection timeout.
        idleFor(21);
        // the band never answered: the 20 s connection timeout cancels
        assertEquals(ConnectionStatus.DISCONNECTED, manager.getLastStatus());

        connect();
        idleFor(21);
        // linked, but nothing streamed within 20 s
        assertEquals(ConnectionStatus.DISCONNECTED, manager.getLastStatus());

        connect();
        band.streamGsr(1f);
        assertEquals(ConnectionStatus.CONNECTED, manager.getLastStatus());
        // Sixteen seconds passes the 15 s calibration window. The disconnect byte goes out at
        // once, but DISCONNECTED is reported only after the following idle.
        idleFor(16);
        // connected, but no BVP within the 15 s of calibration: the disconnect byte goes out
        assertArrayEquals(new byte[]{0xA}, band.lastCommand());
        idle();
        assertEquals(ConnectionStatus.DISCONNECTED, manager.getLastStatus());

        connect();
        band.streamBvp(samples(8, 0.5f));
        // Eight samples arrive and 4 s without BVP keep the link. Two more seconds make 6 s, past
        // the 5 s stall limit.
        idleFor(4);
        assertEquals(ConnectionStatus.CONNECTED, manager.getLastStatus());
        idleFor(2);
        // BVP stalled for 5 s while calibrating
        assertEquals(ConnectionStatus.DISCONNECTED, manager.getLastStatus());

        // Forcing CONNECTED directly tests the heart-rate timeout on its own. An IBI of 0.8 s
        // gives 60 / 0.8 = 75 bpm, which still holds after 14 s and has fallen to -1 by 16 s.
        manager.didUpdateStatus(ConnectionStatus.CONNECTED);
        manager.didReceiveIBI(0.8f, 0);
        assertEquals(75f, manager.getAverageHR(), 1e-3f);
        idleFor(14);
        assertEquals(75f, manager.getAverageHR(), 1e-3f);
        idleFor(2);
        assertEquals(-1f, manager.getAverageHR(), 1e-3f);
    }

    @Test
    public void disconnectEndsTheSessionAndKeepsItsRecording() throws Exception {
        connect();
        band.streamBvp(samples(40, 0.5f));
        band.pressButton();
        File logs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Logs");
        // The session has written exactly one .log file under the app's Logs directory.
        File[] recorded = logs.listFiles((dir, name) -> name.endsWith(".log"));
        assertEquals(1, recorded.length);
        // the tag packet is recorded whole: its length, its kind byte, then the band's value
        byte[] log = Files.readAllBytes(recorded[0].toPath());
        assertArrayEquals(new byte[]{2, (byte) 0xF0, 1}, Arrays.copyOfRange(log, log.length - 3, log.length));

        // A disconnect sends the same single byte as the calibration timeout, and the status
        // passes through DISCONNECTING before reaching DISCONNECTED.
        manager.getDeviceManager().disconnect();
        assertArrayEquals(new byte[]{0xA}, band.lastCommand());
        idle();
        assertEquals(ConnectionStatus.DISCONNECTED, manager.getLastStatus());
        assertTrue(statuses.contains(ConnectionStatus.DISCONNECTING));
    }
}
