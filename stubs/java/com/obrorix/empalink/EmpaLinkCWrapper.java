/*
 * Stand-in for the JNI bridge to the native library "empac", which is absent: the same static
 * members, doing the work in Java.
 *
 * Packet layout (this stand-in's own; the wristband stand-in produces it). EmpaLinkBLE puts a
 * kind byte in front of each notification value and passes the kind:
 *   0 BVP          float32 little-endian samples, 64 Hz (the rate setSampleRate gives)
 *   1 GSR          float32 little-endian samples in microsiemens, 4 Hz; a sample whose size is
 *                  at least ON_WRIST_GSR means skin contact, so the band is on the wrist
 *   2 acceleration int16 little-endian x, y, z triplets in 1/64 g, 32 Hz
 *   3 temperature  float32 little-endian samples in degrees Celsius, 4 Hz
 *   4 battery      one byte, percent
 *   5 tag          any value: the button was pressed
 * Sample timestamps are epoch seconds: the session start plus the sample's index over its rate.
 * Beats are the BVP samples that top a rise through zero; each interval between two beats is an
 * IBI.
 *
 * Recording: afterStreamingStarts opens "session<id>.log" in the logs folder. It starts with a
 * 21-byte header (a zero byte, then the 20-byte device packet whose last byte is 7, as
 * EmpaDeviceManager.readSessionInfo reads it), followed by each packet as a length byte and the
 * packet's bytes.
 */
package com.obrorix.empalink;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Locale;

public final class EmpaLinkCWrapper {
    public static final float ON_WRIST_GSR = 0.01f;
    private static final double GSR_RATE = 4.0;
    private static final double ACC_RATE = 32.0;
    private static final double TEMPERATURE_RATE = 4.0;

    private static EmpaDeviceManager deviceManager;
    private static double bvpRate = 64.0;
    private static double startTime;
    private static long bvpCount, gsrCount, accCount, temperatureCount;
    private static int onWrist = -1;
    private static int ibiIndex;
    private static double lastBeat;
    private static float previousBvp, peakBvp;
    private static double peakTime;
    private static boolean rising;
    private static final byte[] deviceHeader = new byte[20];
    private static OutputStream log;

    private EmpaLinkCWrapper() {}

    public static void init(String apiKey, EmpaDeviceManager manager) {
        deviceManager = manager;
    }

    public static void resetCounters() {
        bvpCount = gsrCount = accCount = temperatureCount = 0;
        onWrist = -1;
        ibiIndex = 0;
        lastBeat = 0;
        previousBvp = peakBvp = 0;
        rising = false;
    }

    public static void setSampleRate(double rate) {
        bvpRate = rate;
    }

    /** Keeps the device packet that heads each recording. */
    public static void setDeviceInfo(String deviceId, int deviceType, int hwPlus, int hwMinus, int fwPlus,
                                     int fwMinus, int fwRed, int fwBlue, int battery) {
        java.util.Arrays.fill(deviceHeader, (byte) 0);
        for (int i = 0; i < 3 && deviceId != null && 2 * i + 2 <= deviceId.length(); i++) {
            deviceHeader[4 + i] = (byte) Integer.parseInt(deviceId.substring(2 * i, 2 * i + 2), 16);
        }
        deviceHeader[12] = (byte) hwPlus;
        deviceHeader[13] = (byte) hwMinus;
        deviceHeader[14] = (byte) fwPlus;
        deviceHeader[15] = (byte) fwMinus;
        deviceHeader[16] = (byte) fwRed;
        deviceHeader[17] = (byte) (fwBlue & 0xFF);
        deviceHeader[18] = (byte) ((fwBlue >> 8) & 0xFF);
        deviceHeader[19] = 7;
    }

    public static void beforeStreamingStarts(String appDataFolder) {
        closeFiles();
        resetCounters();
    }

    public static void afterStreamingStarts(double startAt, String sessionPath, String logsFolder, String sessionId) {
        startTime = startAt;
        closeFiles();
        try {
            log = new FileOutputStream(new File(logsFolder, "session" + sessionId + ".log"));
            log.write(0);
            log.write(deviceHeader);
        } catch (IOException e) {
            EmpaLog.error("EmpaLinkCWrapper", "Cannot record session " + sessionId, e);
            log = null;
        }
    }

    public static void closeFiles() {
        if (log != null) {
            try {
                log.close();
            } catch (IOException ignored) {
            }
            log = null;
        }
    }

    /** Decodes one packet and hands its values to the device manager's listeners. */
    public static void handlePacket(byte[] packet, int kind) {
        record(packet);
        if (deviceManager == null || deviceManager.callbackHandler == null) {
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(packet, 1, packet.length - 1).order(ByteOrder.LITTLE_ENDIAN);
        switch (kind) {
            case 0:
                while (in.remaining() >= 4) {
                    double time = startTime + bvpCount++ / bvpRate;
                    float bvp = in.getFloat();
                    deviceManager.callbackHandler.didReceiveBVP(bvp, time);
                    detectBeat(bvp, time);
                }
                break;
            case 1:
                while (in.remaining() >= 4) {
                    float gsr = in.getFloat();
                    int wrist = Math.abs(gsr) >= ON_WRIST_GSR ? 1 : 0;
                    if (wrist != onWrist) {
                        onWrist = wrist;
                        deviceManager.callbackHandler.didUpdateOnWristStatus(wrist);
                    }
                    deviceManager.callbackHandler.didReceiveGSR(gsr, startTime + gsrCount++ / GSR_RATE);
                }
                break;
            case 2:
                while (in.remaining() >= 6) {
                    deviceManager.callbackHandler.didReceiveAcceleration(in.getShort(), in.getShort(), in.getShort(),
                            startTime + accCount++ / ACC_RATE);
                }
                break;
            case 3:
                while (in.remaining() >= 4) {
                    deviceManager.callbackHandler.didReceiveTemperature(in.getFloat(),
                            startTime + temperatureCount++ / TEMPERATURE_RATE);
                }
                break;
            case 4:
                if (in.remaining() >= 1) {
                    deviceManager.callbackHandler.didReceiveBatteryLevel((in.get() & 0xFF) / 100f, now());
                }
                break;
            case 5:
                deviceManager.callbackHandler.didReceiveTag(now());
                break;
            default:
                break;
        }
    }

    /** A beat is the top of a rise that crossed zero; the time between two beats is an IBI. */
    private static void detectBeat(float bvp, double time) {
        if (previousBvp <= 0 && bvp > 0) {
            rising = true;
            peakBvp = bvp;
            peakTime = time;
        } else if (rising && bvp >= peakBvp) {
            peakBvp = bvp;
            peakTime = time;
        } else if (rising && bvp < peakBvp) {
            rising = false;
            if (lastBeat > 0) {
                deviceManager.didReceiveIBI((float) (peakTime - lastBeat), peakTime, ibiIndex++, 0);
            }
            lastBeat = peakTime;
        }
        previousBvp = bvp;
    }

    /** Wall-clock seconds, read as EmpaDeviceManager reads the session start. */
    private static double now() {
        return new Date().getTime() / 1000.0;
    }

    private static void record(byte[] packet) {
        if (log == null) {
            return;
        }
        try {
            log.write(packet.length);
            log.write(packet);
        } catch (IOException e) {
            EmpaLog.error("EmpaLinkCWrapper", "Cannot record packet", e);
        }
    }

    /**
     * Splits the zip into parts of chunkSize bytes named like a split archive,
     * "<session>.z01", "<session>.z02" and so on with "<session>.zip" last, then drops the zip.
     */
    public static void chunkZipFile(String zipPath, int chunkSize, String folder, String sessionName) {
        File zip = new File(zipPath);
        long length = zip.length();
        int parts = (int) Math.max(1, (length + chunkSize - 1) / chunkSize);
        byte[] buffer = new byte[chunkSize];
        try (InputStream in = new FileInputStream(zip)) {
            for (int part = 1; part <= parts; part++) {
                String suffix = part == parts ? ".zip" : String.format(Locale.US, ".z%02d", part);
                int filled = 0;
                int read;
                while (filled < chunkSize && (read = in.read(buffer, filled, chunkSize - filled)) != -1) {
                    filled += read;
                }
                try (OutputStream out = new FileOutputStream(new File(folder, sessionName + suffix))) {
                    out.write(buffer, 0, filled);
                }
            }
        } catch (IOException e) {
            EmpaLog.error("EmpaLinkCWrapper", "Cannot split " + zipPath, e);
            return;
        }
        zip.delete();
    }
}
