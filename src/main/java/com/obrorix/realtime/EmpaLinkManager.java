/*
 * Acts as the single callback target for one EmpaDeviceManager, which it creates in
 * initDeviceManager with itself in every listener slot. It turns the manager's status, session and
 * sensor callbacks into stored "last" values and forwards them to at most one listener per kind.
 * Discovery runs as a loop: scan, stop after a 5000 timer, publish the found devices on a
 * main-looper Handler, and rescan 1000 ms later. Connecting goes through a chain of DelayedRunner
 * timers (connection, streaming start, calibration, streaming delay). Each can cancel or abort the
 * link if BVP packets stop arriving. Most sensor callbacks are dropped unless lastStatus is
 * CONNECTED.
 */
package com.obrorix.realtime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;

import com.obrorix.empalink.EmpaDeviceManager;
import com.obrorix.empalink.status.SensorType;
import com.obrorix.empalink.status.SessionStatus;
import com.obrorix.empalink.status.ConnectionStatus;
import com.obrorix.empalink.EmpaLog;
import com.obrorix.empalink.DiscoveredDevice;
import com.obrorix.realtime.core.DelayedRunner;
import com.obrorix.realtime.ui.custom.MainThreadDispatcher;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Keep
public final class EmpaLinkManager implements
        com.obrorix.empalink.listener.EmpaCallbackHandler,
        com.obrorix.empalink.listener.EmpaStatusListener,
        com.obrorix.empalink.listener.EmpaSessionListener {

    private static final String TAG = "EmpaLinkManager";

    /**
     * Published snapshot of deviceMap's values, rebuilt on discoveryHandler; getDiscoveredDevices
     * and DiscoveryListener receive this same list object, so its contents change on the next
     * rebuild.
     */
    private final ArrayList<DiscoveredDevice> discoveredDevices = new ArrayList<DiscoveredDevice>();
    /**
     * Keyed by the label passed to didDiscoverDevice, so a device reported twice under one label
     * keeps only its latest entry; emptied at the start of each scan round and by cancelDiscovery.
     */
    private final HashMap<String, DiscoveredDevice> deviceMap= new HashMap<String, DiscoveredDevice>();

    /**
     * Calibration is counted in BVP packets: getCalibrating stays true while CONNECTED and fewer
     * than this many have been counted, and the packet that brings the count to exactly 400
     * reports acquiring.
     */
    public static final int CALIBRATING_SAMPLES = 400;

    public static final boolean CONSIDER_ALL_BVP_PACKETS = false;

    public static final Companion Companion = new Companion();

    /**
     * Companion.getInstance, instance and shared all return this one object, and the private
     * constructor prevents any other.
     */
    private static final EmpaLinkManager shared = new EmpaLinkManager();

    public static final EmpaLinkManager instance = shared;

    /**
     * Bound to the main Looper, so list rebuilds and listener calls posted here run on the Android
     * main thread; removeCallbacksAndMessages(null) on it drops every pending post, including scan
     * restarts.
     */
    private static final Handler discoveryHandler = new Handler(Looper.getMainLooper());

    /**
     * Only calibrating and acquiring are ever sent, both from didReceiveBVP; idle is not sent by
     * this class.
     */
    public enum AcquisitionStatus {
        idle,
        calibrating,
        acquiring
    }

    /**
     * Cancel runs the base cancel first and then EmpaLog.debug with this timer's name; the two
     * timer types below do the same.
     */
    public final class ConnectionTimer extends DelayedRunner {

        @Override
        public void cancel() {
            super.cancel();
            EmpaLog.debug(TAG, "ConnectionTimeout cancelled");
        }

    }

    public final class StreamingStartDelayTimer extends DelayedRunner {

        @Override
        public void cancel() {
            super.cancel();
            EmpaLog.debug(TAG, "StreamingStartDelayTimeout cancelled");
        }

    }

    public final class CalibrationTimer extends DelayedRunner {

        @Override
        public void cancel() {
            super.cancel();
            EmpaLog.debug(TAG, "CalibrationTimeout cancelled");
        }

    }

    /**
     * Unlike the three timers above, this one and the two below keep the base cancel with no log
     * line.
     */
    public final class StreamingDelayTimer extends DelayedRunner {

    }

    public final class HrResetTimer extends DelayedRunner {

    }

    public final class DiscoveryTimer extends DelayedRunner {

    }

    public interface AcquisitionStatusListener {

        void onAcquisitionStatusChanged(AcquisitionStatus status);

    }

    public interface WristStatusListener {

        void onWristStatusValue(int status);

    }

    public interface EdaValueListener {

        void onEdaValue(float value);

    }

    public interface HeartRateValueListener {

        void onHeartRateValue(float value);

    }

    public interface IbiValueListener {

        void onIbiValue(float value, double timestamp);

    }

    public interface BvpValueListener {

        void onBvpValue(float value, double timestamp);

    }

    public interface GsrValueListener {

        void onGsrValue(float value, double timestamp);

    }

    public interface AccelerationValueListener {

        void onAccelerationValue(int x, int y, int z, double timestamp);

    }

    public interface TemperatureValueListener {

        void onTemperatureValue(float value, double timestamp);

    }

    public interface TagMarkedListener {

        void onTagMarkedValue(double timestamp);

    }

    /**
     * onStatusChanged fires only through setLastStatus and therefore only on a real change;
     * onBatteryLevel only while CONNECTED.
     */
    public interface StatusChangedListener {

        void onStatusChanged(ConnectionStatus status);

        void onBluetoothStateChanged();

        void onEnableBluetoothRequested();

        void onBatteryLevel(float value);

    }

    public  interface UploadListener {

        void onSessionStatus(SessionStatus status, float progress);

    }

    /**
     * onDevicesDiscovered gets the shared discoveredDevices list itself, both per found device and
     * at the end of each scan round.
     */
    public interface DiscoveryListener {

        void onDevicesDiscovered(List<? extends DiscoveredDevice> devices);

        void onDiscoveryFailed();

    }

    public final static class Companion {

        private Companion() {}

        public final EmpaLinkManager getInstance() {
            return shared;
        }

    }

    private EmpaLinkManager() {}

    /**
     * Each listener kind has a single slot: a setter replaces the previous listener and null
     * silences that kind, since every dispatch checks for null.
     */
    private AcquisitionStatusListener onAcquisitionStatusListener;

    private WristStatusListener onWristStatusListener;

    private EdaValueListener onRealtimeEDAValueListener;

    private HeartRateValueListener onRealtimeHRValueListener;

    private IbiValueListener onRealtimeIBIValueListener;

    private BvpValueListener onRealtimeBVPValueListener;

    private GsrValueListener onRealtimeGSRValueListener;

    private AccelerationValueListener onAccelerationValueListener;

    private TemperatureValueListener onTemperatureValueListener;

    private TagMarkedListener onTagMarkedListener;

    private StatusChangedListener onStatusChangedListener;

    private UploadListener onUploadListener;

    private DiscoveryListener onDiscoveryListener;

    private float lastBvp;

    /**
     * Starts at READY, which internalDiscover and cancelDiscovery treat as free to scan.
     */
    private ConnectionStatus lastStatus = ConnectionStatus.READY;

    private SessionStatus lastSyncStatus = SessionStatus.IDLE;

    private float lastSyncProgress;

    private int lastZ;

    private int lastY;

    private int lastX;

    private long sessionStartTime;

    /**
     * The -1 values here and below mean no reading yet; resetModelValues restores them, and
     * getLastGsrPercentage clamps -1 to 0.
     */
    private float lastAbsGsr = -1.0F;

    private float lastGsr = -1.0F;

    private float lastTemperature = -1.0F;

    private float lastIbi;

    private float averageHR = -1.0F;

    private float lastBatteryLevel;

    /**
     * Stays -1 until the first acceleration window closes; after that Math.max keeps it at 1 or
     * above.
     */
    private double accCumulativeValue = -1;

    private int accelerationCount;

    private int lastWristStatus;

    private float accXSum;

    private float accYSum;

    private float accZSum;

    private float accXSumPercentage;

    private float accYSumPercentage;

    private float accZSumPercentage;

    /**
     * BVP packets counted during calibration; zeroed by resetCalibration, so any status change
     * restarts the count.
     */
    private int calibrationPackets;

    /**
     * Package-private so ConnectDeviceTask can set it; didUpdateStatus clears it on any change to
     * a status other than CONNECTED.
     */
    DiscoveredDevice connectedDevice;

    private EmpaDeviceManager deviceManager;

    private StreamingStartDelayTimer streamingStartDelayTimer;

    /**
     * Package-private so ConnectDeviceTask can install it; nulled once the link is up or aborted.
     */
    ConnectionTimer connectionTimer;

    private CalibrationTimer calibrationTimer;

    private StreamingDelayTimer streamingDelayTimer;

    private HrResetTimer hrResetTimer;

    /**
     * Counts every BVP packet accepted while CONNECTED, calibration or not; only resetModelValues
     * zeroes it.
     */
    private long bvpCounter;

    private DiscoveryTimer discoveryTimer;

    public final double getAccCumulativeValue() {
        return this.accCumulativeValue;
    }

    public final float getAccXSumPercentage() {
        return this.accXSumPercentage;
    }

    public final float getAccYSumPercentage() {
        return this.accYSumPercentage;
    }

    public final float getAccZSumPercentage() {
        return this.accZSumPercentage;
    }

    public final float getAverageHR() {
        return this.averageHR;
    }

    public final long getBvpCounter() {
        return this.bvpCounter;
    }

    /**
     * False whenever not CONNECTED, so the calibration and streaming-delay timeouts do nothing
     * after the link has dropped.
     */
    public final boolean getCalibrating() {
        return this.lastStatus == ConnectionStatus.CONNECTED &&
                this.calibrationPackets < CALIBRATING_SAMPLES;
    }

    public final boolean getCanDiscover() {
        return this.deviceManager != null;
    }

    public final DiscoveredDevice getConnectedDevice() {
        return this.connectedDevice;
    }

    public final EmpaDeviceManager getDeviceManager() {
        return this.deviceManager;
    }

    public final ArrayList<DiscoveredDevice> getDiscoveredDevices() {
        return this.discoveredDevices;
    }

    public final float getLastAbsGsr() {
        return this.lastAbsGsr;
    }

    public final float getLastBatteryLevel() {
        return this.lastBatteryLevel;
    }

    public final float getLastBvp() {
        return this.lastBvp;
    }

    public final float getLastGsr() {
        return this.lastGsr;
    }

    /**
     * Scales lastGsr by 20 into 0..1, e.g. 5.0 gives 0.25, 30.0 clamps to 1.0 and the initial -1
     * clamps to 0.
     */
    public final float getLastGsrPercentage() {
        float gsr = this.lastGsr / 20.0f;
        if (gsr < 0) {
            gsr = 0.0f;
        } else if (gsr > 1) {
            gsr = 1.0f;
        }

        return gsr;
    }

    public final float getLastIbi() {
        return this.lastIbi;
    }

    public final ConnectionStatus getLastStatus() {
        return this.lastStatus;
    }

    public final float getLastSyncProgress() {
        return this.lastSyncProgress;
    }

    public final SessionStatus getLastSyncStatus() {
        return this.lastSyncStatus;
    }

    public final float getLastTemperature() {
        return this.lastTemperature;
    }

    public final int getLastWristStatus() {
        return this.lastWristStatus;
    }

    public final int getLastX() {
        return this.lastX;
    }

    public final int getLastY() {
        return this.lastY;
    }

    public final int getLastZ() {
        return this.lastZ;
    }

    public final AccelerationValueListener getOnAccelerationValueListener() {
        return this.onAccelerationValueListener;
    }

    public final AcquisitionStatusListener getOnAcquisitionStatusListener() {
        return this.onAcquisitionStatusListener;
    }

    public final DiscoveryListener getOnDiscoveryListener() {
        return this.onDiscoveryListener;
    }

    public final BvpValueListener getOnRealtimeBVPValueListener() {
        return this.onRealtimeBVPValueListener;
    }

    public final EdaValueListener getOnRealtimeEDAValueListener() {
        return this.onRealtimeEDAValueListener;
    }

    public final GsrValueListener getOnRealtimeGSRValueListener() {
        return this.onRealtimeGSRValueListener;
    }

    public final HeartRateValueListener getOnRealtimeHRValueListener() {
        return this.onRealtimeHRValueListener;
    }

    public final IbiValueListener getOnRealtimeIBIValueListener() {
        return this.onRealtimeIBIValueListener;
    }

    public final StatusChangedListener getOnStatusChangedListener() {
        return this.onStatusChangedListener;
    }

    public final TagMarkedListener getOnTagMarkedListener() {
        return this.onTagMarkedListener;
    }

    public final TemperatureValueListener getOnTemperatureValueListener() {
        return this.onTemperatureValueListener;
    }

    public final UploadListener getOnUploadListener() {
        return this.onUploadListener;
    }

    public final WristStatusListener getOnWristStatusListener() {
        return this.onWristStatusListener;
    }

    public final long getSessionStartTime() {
        return this.sessionStartTime;
    }

    public final void setSessionStartTime(long sessionStartTime) {
        this.sessionStartTime = sessionStartTime;
    }

    public final void setDeviceManager(EmpaDeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    public final void setOnAccelerationValueListener(AccelerationValueListener listener) {
        this.onAccelerationValueListener = listener;
    }

    public final void setOnAcquisitionStatusListener(AcquisitionStatusListener listener) {
        this.onAcquisitionStatusListener = listener;
    }

    public final void setOnDiscoveryListener(DiscoveryListener listener) {
        this.onDiscoveryListener = listener;
    }

    public final void setOnRealtimeBVPValueListener(BvpValueListener listener) {
        this.onRealtimeBVPValueListener = listener;
    }

    public final void setOnRealtimeEDAValueListener(EdaValueListener listener) {
        this.onRealtimeEDAValueListener = listener;
    }

    public final void setOnRealtimeGSRValueListener(GsrValueListener listener) {
        this.onRealtimeGSRValueListener = listener;
    }

    public final void setOnRealtimeHRValueListener(HeartRateValueListener listener) {
        this.onRealtimeHRValueListener = listener;
    }

    public final void setOnRealtimeIBIValueListener(IbiValueListener listener) {
        this.onRealtimeIBIValueListener = listener;
    }

    public final void setOnStatusChangedListener(StatusChangedListener listener) {
        this.onStatusChangedListener = listener;
    }

    public final void setOnTagMarkedListener(TagMarkedListener listener) {
        this.onTagMarkedListener = listener;
    }

    public final void setOnTemperatureValueListener(TemperatureValueListener listener) {
        this.onTemperatureValueListener = listener;
    }

    public final void setOnUploadListener(UploadListener listener) {
        this.onUploadListener = listener;
    }

    public final void setOnWristStatusListener(WristStatusListener listener) {
        this.onWristStatusListener = listener;
    }

    /**
     * Called only from the HrResetTimer armed in setLastIbi; listeners receive -1.0 as the heart
     * rate, and the next IBI starts averaging afresh because -1 is not above 0.
     */
    private final void resetHR() {
        this.averageHR = -1.0f;

        HeartRateValueListener it = this.onRealtimeHRValueListener;
        if (it != null) {
            it.onHeartRateValue(this.averageHR);
        }

    }

    /**
     * Cancels only the calibration-phase timers and zeroes the packet count; the connection and
     * streaming-start timers are left as they are.
     */
    private final void resetCalibration() {
        CalibrationTimer calibrationTimer = this.calibrationTimer;
        if (calibrationTimer != null) {
            calibrationTimer.cancel();
        }

        this.calibrationTimer = null;
        StreamingDelayTimer streamingDelayTimer = this.streamingDelayTimer;
        if (streamingDelayTimer != null) {
            streamingDelayTimer.cancel();
        }

        this.streamingDelayTimer = null;
        this.calibrationPackets = 0;
    }

    /**
     * Assigns before notifying, so a listener reading getLastStatus sees the new value; repeating
     * the same status notifies nobody.
     */
    private final void setLastStatus(ConnectionStatus value) {
        boolean hasChanged = this.lastStatus != value;
        this.lastStatus = value;
        if (hasChanged) {
            StatusChangedListener listener = this.onStatusChangedListener;
            if (listener != null) {
                listener.onStatusChanged(value);
            }
        }

    }

    private final void setLastIbi(float value) {
        this.lastIbi = value;

        // heart rate from the inter-beat interval, smoothed against the running average when one exists
        float beatsPerMinute = 60f / value;
        // Example: an IBI of 0.75 gives 80 bpm; with a running average of 70 the result is 80*0.2
        // + 70*0.8 = 72. With no average yet (-1 or 0) the raw 80 is used, and an IBI of 0 gives
        // an infinite rate by float division.
        float smoothening = 0.8f;
        float newHr = averageHR > 0 ? beatsPerMinute * 0.2f + averageHR * smoothening
                : beatsPerMinute;

        // Listeners hear only changed averages; a steady rhythm that reproduces the same float is
        // not re-sent.
        boolean calc = (newHr != averageHR);
        averageHR = newHr;

        if (calc) {
            HeartRateValueListener listener = this.onRealtimeHRValueListener;
            if (listener != null) {
                listener.onHeartRateValue(this.averageHR);
            }

        }

        // Each IBI pushes the reset back: only 15000 without any IBI lets resetHR run.
        HrResetTimer previousTimer = this.hrResetTimer;
        if (previousTimer != null) {
            previousTimer.cancel();
        }

        this.hrResetTimer = new HrResetTimer();
        HrResetTimer timer = this.hrResetTimer;
        if (timer != null) {
            long duration = 15000L;
            timer.schedule(new Function0() {
                public Object invoke() {
                    resetHeartRate();
                    return Unit.INSTANCE;
                }

                public final void resetHeartRate() {
                    EmpaLinkManager.this.resetHR();
                }
            }, duration);
        }
    }

    /**
     * Runs when status changes to CONNECTED. The first BVP packet cancels this timer, so it fires
     * only if no BVP arrives within 15000; then onCalibrationTimer aborts if still calibrating.
     */
    private final void startCalibration() {
        this.resetCalibration();
        this.calibrationTimer = new CalibrationTimer();

        CalibrationTimer timer = this.calibrationTimer;
        if (timer != null) {
            timer.schedule(new Function0() {
                public Object invoke() {
                    onCalibrationTimeout();
                    return Unit.INSTANCE;
                }

                public final void onCalibrationTimeout() {
                    EmpaLinkManager.this.onCalibrationTimer();
                }
            }, 15000L);
        }
    }

    /**
     * Armed by didEstablishConnection and cancelled by any accepted BVP packet, so it mostly fires
     * when streaming never began; with at most one calibration packet it cancels the pending
     * connection instead of disconnecting.
     */
    private final void onStreamingStartDelayTimer() {
        StreamingStartDelayTimer timer = this.streamingStartDelayTimer;
        if (timer != null) {
            timer.cancel();
        }

        this.streamingStartDelayTimer = null;
        if (this.calibrationPackets <= 1) {
            EmpaLog.debug(TAG, "onStreamingStartDelayTimer • cancelling connection");
            EmpaDeviceManager manager = this.deviceManager;
            if (manager != null) {
                manager.cancelConnection();
            }

        } else {
            EmpaLog.debug(TAG, "onStreamingStartDelayTimer • skip");
        }

    }

    /**
     * Fires after 5000 without a BVP packet during calibration; a gap after 400 packets does
     * nothing because getCalibrating is then false.
     */
    private final void onStreamingDelayTimer() {
        EmpaLog.debug(TAG, "onStreamingDelayTimer");
        if (this.getCalibrating()) {
            this.abortConnection();
        }

    }

    /**
     * Called from ConnectDeviceTask's timer; once the status has moved past CONNECTING the timeout
     * is ignored.
     */
    final void onConnectionTimer() {
        EmpaLog.debug(TAG, "onConnectionTimer");
        if (this.lastStatus == ConnectionStatus.CONNECTING) {
            EmpaDeviceManager manager = this.deviceManager;
            if (manager != null) {
                manager.cancelConnection();
            }

        }
    }

    /**
     * Stops all four connection-phase timers before disconnecting so none fires against the
     * torn-down link; the HR reset and discovery timers keep running.
     */
    private final void abortConnection() {
        EmpaLog.debug(TAG, "abortConnection");
        StreamingStartDelayTimer streamingStartDelayTimer = this.streamingStartDelayTimer;
        if (streamingStartDelayTimer != null) {
            streamingStartDelayTimer.cancel();
        }
        this.streamingStartDelayTimer = null;
        ConnectionTimer connectionTimer = this.connectionTimer;
        if (connectionTimer != null) {
            connectionTimer.cancel();
        }
        this.connectionTimer = null;
        CalibrationTimer calibrationTimer = this.calibrationTimer;
        if (calibrationTimer != null) {
            calibrationTimer.cancel();
        }
        this.calibrationTimer = null;
        StreamingDelayTimer streamingDelayTimer = this.streamingDelayTimer;
        if (streamingDelayTimer != null) {
            streamingDelayTimer.cancel();
        }
        this.streamingDelayTimer = null;
        EmpaDeviceManager manager = this.deviceManager;
        if (manager != null) {
            manager.disconnect();
        }

    }

    private final void onCalibrationTimer() {
        EmpaLog.debug(TAG, "onCalibrationTimer");
        if (this.getCalibrating()) {
            this.abortConnection();
        }
    }

    private final void clearDiscoveredDevices() {
        deviceMap.clear();
    }

    /**
     * While a link is connected, connecting or disconnecting, the scan loop is stopped rather than
     * restarted. Otherwise one round runs: start scanning, then after 5000 stop and publish, and
     * 1000 ms later call this method again if the status is DISCOVERING, READY or DISCONNECTED.
     * The status stays DISCOVERING between rounds, so the loop runs until cancelDiscovery or a
     * connection status ends it.
     */
    private final void internalDiscover() {
        if (EmpaLinkManager.this.lastStatus == ConnectionStatus.CONNECTED ||
                EmpaLinkManager.this.lastStatus == ConnectionStatus.CONNECTING ||
                EmpaLinkManager.this.lastStatus == ConnectionStatus.DISCONNECTING) {

            if (discoveryTimer != null) {
                discoveryTimer.cancel();
            }

            discoveryTimer = null;
            discoveryHandler.removeCallbacksAndMessages(null);
        } else {
            // On later rounds the status is already DISCOVERING, so listeners are told only once.
            setLastStatus(ConnectionStatus.DISCOVERING);
            // Emptied per round, so a device not seen in the latest scan drops out of the next
            // published list.
            clearDiscoveredDevices();
            EmpaLog.debug(TAG, "[Discovery] Start Scanning...");

            if (deviceManager != null) {
                deviceManager.startScanning();
            }

            // Discover Scan timeout
            DiscoveryTimer previousTimer = discoveryTimer;
            if (previousTimer != null) {
                previousTimer.cancel();
            }

            discoveryTimer = new DiscoveryTimer();
            DiscoveryTimer timer = discoveryTimer;

            if (timer != null) {
                timer.schedule(new Function0() {
                    public Object invoke() {
                        stopScanning();
                        return Unit.INSTANCE;
                    }

                    public final void stopScanning() {
                        EmpaLog.debug(TAG, "[Discovery] Stop Scanning • " + deviceMap.size() + " devices found");
                        // Same object as this manager, reached through Companion.getInstance.
                        EmpaDeviceManager manager = EmpaLinkManager.Companion.getInstance().getDeviceManager();
                        if (manager != null) {
                            manager.stopScanning();
                        }

                        discoveryHandler.post(new Runnable() {
                            public final void run() {

                                EmpaLog.debug(TAG, "[Discovery] onScanningStop • devices: " + deviceMap);
                                discoveredDevices.clear();
                                // Copies the map's values, so later map changes do not alter the
                                // published list until the next rebuild.
                                discoveredDevices.addAll(new ArrayList(deviceMap.values()));
                                DiscoveryListener listener = getOnDiscoveryListener();
                                if (listener != null) {
                                    listener.onDevicesDiscovered(discoveredDevices);
                                }

                                if (getLastStatus() == ConnectionStatus.DISCOVERING ||
                                        getLastStatus() == ConnectionStatus.READY ||
                                        getLastStatus() == ConnectionStatus.DISCONNECTED) {

                                    discoveryHandler.postDelayed(new Runnable() {

                                        public final void run() {
                                            internalDiscover();
                                        }

                                    }, 1000L);
                                }

                            }

                        });
                    }

                }, 5000L);
            }
        }

    }

    /**
     * Runs once: a manager already set, including one given through setDeviceManager, is left
     * untouched. Call it before requestDiscover or selectDevice, which do nothing without a
     * manager.
     */
    public final void initDeviceManager(Context context) {

        if (this.deviceManager == null) {

            this.deviceManager = new EmpaDeviceManager(
                    context, this, this,
                    this);

            EmpaDeviceManager manager = this.deviceManager;
            if (manager != null) {
                manager.authenticateWithConnectUser();
            }

            // The cookie is read after authenticateWithConnectUser; only EmpaLog.info or
            // EmpaLog.warning is called depending on whether it is present.
            manager = this.deviceManager;
            HttpCookie cookie = manager != null ? manager.getSessionIdCookie() : null;
            if (cookie != null) {
                EmpaLog.info(TAG,
                        "cookie configured for Empalink");
            } else {
                EmpaLog.warning(TAG, "cookie invalid for Empalink");
            }
        }

    }

    /**
     * prepareScanning is called first, and the scan round itself is skipped if there is no
     * manager.
     */
    public final void requestDiscover() {
        EmpaDeviceManager manager = this.deviceManager;
        if (manager != null) {
            manager.prepareScanning();
        }

        internalDiscover();
    }

    /**
     * Clears session figures and restarts acceleration windows from count 0; lastX/Y/Z, lastIbi,
     * lastBvp, battery level and calibration state are left as they were.
     */
    public final void resetModelValues() {

        this.setSessionStartTime(0L);
        this.lastAbsGsr = -1.0F;
        this.bvpCounter = 0L;
        this.lastGsr = -1.0F;
        this.lastTemperature = -1.0F;
        this.averageHR = -1.0F;
        this.accelerationCount = 0;
        this.accCumulativeValue = -1.0D;
        this.accXSum = 0.0F;
        this.accYSum = 0.0F;
        this.accZSum = 0.0F;
        this.accXSumPercentage = 0.0F;
        this.accYSumPercentage = 0.0F;
        this.accZSumPercentage = 0.0F;
    }

    /**
     * The catch covers only the synchronous post call; failures inside ConnectDeviceTask when it
     * later runs do not reach it. On failure it undoes what the task would have set: timer,
     * pending connection and connectedDevice.
     */
    public final void selectDevice(DiscoveredDevice device) {

        try {
            EmpaDeviceManager devMan = this.deviceManager;
            if (devMan != null) {
                MainThreadDispatcher.poster.post(new ConnectDeviceTask(devMan, this, device));
            }

        } catch (Exception exception) {
            ConnectionTimer timer = this.connectionTimer;
            if (timer != null) {
                timer.cancel();
            }

            this.connectionTimer = null;
            EmpaDeviceManager manager = this.deviceManager;
            if (manager != null) {
                manager.cancelConnection();
            }

            this.connectedDevice = null;
        }
    }

    /**
     * Resets only the status; lastSyncProgress keeps its last value.
     */
    public final void clearSyncStatus() {
        lastSyncStatus = SessionStatus.IDLE;
    }

    /**
     * Stops the scan loop and its pending posts, empties both device collections and returns to
     * READY only from DISCOVERING, so a connecting or connected status is kept. Any exception
     * along the way is swallowed.
     */
    public final void cancelDiscovery() {
        try {
            DiscoveryTimer timer = discoveryTimer;
            if (timer != null) {
                timer.cancel();
            }

            discoveryTimer = null;
            discoveryHandler.removeCallbacksAndMessages(null);
            if (shared.deviceManager != null) {
                EmpaDeviceManager manager = shared.deviceManager;
                if (manager != null) {
                    manager.stopScanning();
                }
            }

            discoveredDevices.clear();
            clearDiscoveredDevices();
            if (lastStatus == ConnectionStatus.DISCOVERING) {
                this.setLastStatus(ConnectionStatus.READY);
            }
        } catch (Exception ignored) {}


    }

    @Override
    public void didRequestEnableBluetooth() {
        StatusChangedListener listener = this.onStatusChangedListener;
        if (listener != null) {
            listener.onEnableBluetoothRequested();
        }
    }

    @Override
    public void bluetoothStateChanged() {
        StatusChangedListener listener = this.onStatusChangedListener;
        if (listener != null) {
            listener.onBluetoothStateChanged();
        }
    }

    /**
     * The int and boolean arguments are ignored. Each report updates the map right away, and the
     * published list is rebuilt on discoveryHandler, so listeners may get many calls per round.
     */
    @Override
    public void didDiscoverDevice(DiscoveredDevice bluetoothDevice, final String deviceLabel, int i, boolean b) {

        deviceMap.put(deviceLabel, bluetoothDevice);
        discoveryHandler.post(new Runnable() {

            public final void run() {


                discoveredDevices.clear();
                discoveredDevices.addAll(new ArrayList(deviceMap.values()));
                DiscoveryListener listener = getOnDiscoveryListener();
                if (listener != null) {
                    listener.onDevicesDiscovered(discoveredDevices);
                }
            }
        });

    }

    @Override
    public void didFailedScanning(int error) {
        DiscoveryListener listener = this.onDiscoveryListener;
        if (listener != null) {
            listener.onDiscoveryFailed();
        }
    }

    /**
     * Stores the pair before forwarding, so getLastSyncStatus and getLastSyncProgress match what
     * the listener was just given.
     */
    @Override
    public void didUpdateSessionStatus(SessionStatus event, float progress) {
        // Method used to get sync status and sync progress

        this.lastSyncStatus = event;
        this.lastSyncProgress = progress;
        UploadListener listener = this.onUploadListener;
        if (listener != null) {
            listener.onSessionStatus(event, progress);
        }

    }

    /**
     * Acts only on a real change. CONNECTED stamps the session start, ends the connection timeout
     * and starts calibration. Any other status forgets the connected device and resets
     * calibration. setLastStatus runs last, so listeners are notified after the timers are set up.
     */
    @Override
    public void didUpdateStatus(ConnectionStatus status) {
        // Method used to be aware of changes on Status

        if (status != this.lastStatus) {
            if (status == ConnectionStatus.CONNECTED) {
                this.sessionStartTime = System.currentTimeMillis();
                ConnectionTimer timer = this.connectionTimer;
                if (timer != null) {
                    timer.cancel();
                }

                this.connectionTimer = null;
                this.startCalibration();
            } else {
                this.connectedDevice = null;
                this.resetCalibration();
            }

            this.setLastStatus(status);
        }

    }

    /**
     * Replaces the connection timeout with a streaming-start timeout: once the link is
     * established, the next 20000 are given for BVP data to arrive.
     */
    @Override
    public void didEstablishConnection() {

        EmpaLog.debug(TAG, "didEstablishConnection");
        ConnectionTimer connection = this.connectionTimer;
        if (connection != null) {
            connection.cancel();
        }

        this.connectionTimer = null;
        StreamingStartDelayTimer timer = this.streamingStartDelayTimer;
        if (timer != null) {
            timer.cancel();
        }

        this.streamingStartDelayTimer = new StreamingStartDelayTimer();
        timer = this.streamingStartDelayTimer;
        if (timer != null) {
            long duration = 20000L;
            timer.schedule(new Function0() {
                public Object invoke() {
                    onStreamingStartTimeout();
                    return Unit.INSTANCE;
                }

                public final void onStreamingStartTimeout() {
                    EmpaLinkManager.this.onStreamingStartDelayTimer();
                }
            }, duration);
        }

        EmpaLog.debug(TAG, "didEstablishConnection • Scheduling StreamingStartDelayTimeout");

    }

    /**
     * Unlike didUpdateOnWristStatus it forwards regardless of connection status, ignores the
     * sensor type and does not update lastWristStatus.
     */
    public void didUpdateSensorStatus(int value, SensorType type) {
        WristStatusListener listener = this.onWristStatusListener;
        if (listener != null) {
            listener.onWristStatusValue(value);
        }
    }

    public void didUpdateOnWristStatus(int status) {

        if (this.lastStatus != ConnectionStatus.CONNECTED) {
            return;
        }

        this.lastWristStatus = status;
        WristStatusListener listener = this.onWristStatusListener;
        if (listener != null) {
            listener.onWristStatusValue(status);
        }
    }

    /**
     * The average heart rate is updated before the raw IBI listener is called, so that listener
     * already sees the new getAverageHR.
     */
    @Override
    public void didReceiveIBI(float ibi, double ts) {

        if (this.lastStatus != ConnectionStatus.CONNECTED) {
            return;
        }

        setLastIbi(ibi);
        IbiValueListener listener = this.onRealtimeIBIValueListener;
        if (listener != null) {
            listener.onIbiValue(ibi, ts);
        }
    }

    public void didReceiveTemperature(float temperature, double timestamp) {

        if (this.lastStatus != ConnectionStatus.CONNECTED) {
            return;
        }

        this.lastTemperature = temperature;
        TemperatureValueListener listener = this.onTemperatureValueListener;
        if (listener != null) {
            listener.onTemperatureValue(temperature, timestamp);
        }
    }

    /**
     * Every accepted packet clears all four connection-phase timers. While calibrating it counts
     * the packet and re-arms a 5000 streaming-delay timer. Example: at 399 counted, packet 400
     * still passes getCalibrating, becomes 400 and reports acquiring; packet 401 fails the check,
     * so no timer is armed after calibration.
     */
    public void didReceiveBVP(float bvp, double timestamp) {

        if (this.lastStatus != ConnectionStatus.CONNECTED) {
            return;
        }

        ConnectionTimer connection = this.connectionTimer;
        if (connection != null) {
            connection.cancel();
        }

        this.connectionTimer = null;
        StreamingStartDelayTimer streamingStart = this.streamingStartDelayTimer;
        if (streamingStart != null) {
            streamingStart.cancel();
        }

        this.streamingStartDelayTimer = null;
        CalibrationTimer calibration = this.calibrationTimer;
        if (calibration != null) {
            calibration.cancel();
        }

        this.calibrationTimer = null;
        StreamingDelayTimer streamingDelay = this.streamingDelayTimer;
        if (streamingDelay != null) {
            streamingDelay.cancel();
        }

        this.streamingDelayTimer = null;
        if (this.getCalibrating()) {
            this.calibrationPackets += 1;
            this.streamingDelayTimer = new StreamingDelayTimer();
            StreamingDelayTimer newStreamingDelay = this.streamingDelayTimer;
            if (newStreamingDelay != null) {
                long duration = 5000L;
                newStreamingDelay.schedule(new Function0() {
                    public Object invoke() {
                        onStreamingDelayTimeout();
                        return Unit.INSTANCE;
                    }

                    public final void onStreamingDelayTimeout() {
                        EmpaLinkManager.this.onStreamingDelayTimer();
                    }
                }, duration);
            }

            if (this.calibrationPackets == 1) {
                AcquisitionStatusListener listener = this.onAcquisitionStatusListener;
                if (listener != null) {
                    listener.onAcquisitionStatusChanged(AcquisitionStatus.calibrating);
                }
            } else if (this.calibrationPackets == CALIBRATING_SAMPLES) {
                AcquisitionStatusListener listener = this.onAcquisitionStatusListener;
                if (listener != null) {
                    listener.onAcquisitionStatusChanged(AcquisitionStatus.acquiring);
                }
            }
        }

        this.bvpCounter++;
        this.lastBvp = bvp;
        BvpValueListener listener = this.onRealtimeBVPValueListener;
        if (listener != null) {
            listener.onBvpValue(bvp, timestamp);
        }
    }

    /**
     * The GSR listener gets the absolute value on every sample; the EDA listener only when that
     * absolute value changes, e.g. -2.0 followed by 2.0 fires GSR twice and EDA once.
     */
    public void didReceiveGSR(float gsr, double timeStamp) {

        if (this.lastStatus != ConnectionStatus.CONNECTED) {
            return;
        }

        this.lastGsr = gsr;
        float newGsr = Math.abs(this.lastGsr);
        boolean gsrWasChanged = newGsr != this.lastAbsGsr;
        this.lastAbsGsr = newGsr;
        GsrValueListener listener = this.onRealtimeGSRValueListener;
        if (listener != null) {
            listener.onGsrValue(this.lastAbsGsr, timeStamp);
        }

        if (gsrWasChanged) {
            EdaValueListener edaValueListener = this.onRealtimeEDAValueListener;
            if (edaValueListener != null) {
                edaValueListener.onEdaValue(this.lastAbsGsr);
            }
        }

    }

    public void didReceiveBatteryLevel(float batteryLevel, double batteryLevelTimestamp) {
        if (this.lastStatus != ConnectionStatus.CONNECTED) {
            return;
        }

        this.lastBatteryLevel = batteryLevel;
        StatusChangedListener listener = this.onStatusChangedListener;
        if (listener != null) {
            listener.onBatteryLevel(batteryLevel);
        }

    }

    /**
     * The post-increment makes the window close on samples 1, 17, 33 and so on, so the first
     * window holds one sample's sums, which are still divided by 16. Example: sums totalling 4572
     * give 4572/16/1.5 = 190.5, times the factor about 3.0, minus 0.1 gives 2.9; Math.max keeps
     * the result at least 1.
     */
    public void didReceiveAcceleration(int x, int y, int z, double ts) {

        if (this.lastStatus != ConnectionStatus.CONNECTED) {
            return;
        }

        this.lastX = x;
        this.lastY = y;
        this.lastZ = z;
        this.accXSum += Math.abs(x);
        this.accYSum += Math.abs(y);
        this.accZSum += Math.abs(z);
        int AVG_ALG_WINDOW_SIZE = 16;
        // once per window: derive the activity level and the axis percentages, then restart the sums
        if (this.accelerationCount++ % AVG_ALG_WINDOW_SIZE == 0) {
            this.accCumulativeValue = Math.max(1.0D,
                    0.015748031F * (
                            (double) (this.accXSum + this.accYSum + this.accZSum) / AVG_ALG_WINDOW_SIZE /
                            1.5) - 0.1);

            int ACC_GRAPH_MAX_RANGE = 3048;
            int ACC_GRAPH_Y_MAX = 1;
            // Each axis sum is scaled by 3048, so a window whose X magnitudes total 3048 gives
            // accXSumPercentage 1.0; values above 1 are not clamped.
            this.accXSumPercentage = (float) this.accXSum / (float) ACC_GRAPH_MAX_RANGE / (float) ACC_GRAPH_Y_MAX;
            this.accYSumPercentage = (float) this.accYSum / (float) ACC_GRAPH_MAX_RANGE / (float) ACC_GRAPH_Y_MAX;
            this.accZSumPercentage = (float) this.accZSum / (float) ACC_GRAPH_MAX_RANGE / (float) ACC_GRAPH_Y_MAX;
            this.accXSum = 0.0F;
            this.accYSum = 0.0F;
            this.accZSum = 0.0F;
        }

        AccelerationValueListener listener = this.onAccelerationValueListener;
        if (listener != null) {
            listener.onAccelerationValue(x, y, z, ts);
        }
    }

    /**
     * Forwarded even when not CONNECTED, and no tag is stored.
     */
    public void didReceiveTag(double timestamp) {

        TagMarkedListener listener = this.onTagMarkedListener;
        if (listener != null) {
            listener.onTagMarkedValue(timestamp);
        }
    }

}
