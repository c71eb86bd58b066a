/*
 * Loads the properties file once, in the constructor, and then answers every lookup from memory. A
 * missing or unreadable asset is only logged as a warning and leaves the table empty, so every
 * later lookup gives null.
 */
package com.obrorix.empalink;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The serial label of each device id, from the device_labels.properties file shipped in the
 * app's assets.
 */
public class DeviceLabelLoader {
    private final Properties labels = new Properties();

    public DeviceLabelLoader(Context context) {
        try (InputStream in = context.getAssets().open("device_labels.properties")) {
            labels.load(in);
        } catch (IOException e) {
            EmpaLog.warning("DeviceLabelLoader", "No device labels: " + e);
        }
    }

    /**
     * The label of the id, or null when the id is unknown.
     */
    public String getLabel(String deviceId) {
        // The id is lower-cased before the lookup, so only lower-case keys in the file can match;
        // for example an id "AB12" looks up "ab12".
        return deviceId == null ? null : labels.getProperty(deviceId.toLowerCase());
    }
}
