/*
 * Names the device errors sent to the logger; getName returns each constant's identifier as text,
 * which DeviceDiagnostics uses as the log message.
 */
package com.obrorix.realtime.core;

import kotlin.NoWhenBranchMatchedException;

public enum DeviceError {
    E4FaultyHardwareId,
    E4AdvertisingNameMismatch;

    DeviceError() {
    }

    public final String getName() {
        String name;
        switch (this) {
            case E4FaultyHardwareId:
                name = "E4FaultyHardwareId";
                break;
            case E4AdvertisingNameMismatch:
                name = "E4AdvertisingNameMismatch";
                break;
            // Unreachable with the two constants declared here.
            default:
                throw new NoWhenBranchMatchedException();
        }

        return name;
    }
}
