/*
 * Turns a hardware id and firmware version into a warning through Logger, reached through the
 * static instance.
 */
package com.obrorix.realtime.core;


import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DeviceDiagnostics {
    public static final DiagnosticsCompanion instance = new DiagnosticsCompanion(null);

    public static final class DiagnosticsCompanion {
        private DiagnosticsCompanion() {}
        public /* synthetic */ DiagnosticsCompanion(DefaultConstructorMarker marker) {
            this();
        }

        public final void reportFaultyHardwareId(String hardwareId, String firmwareVersion) {
            Intrinsics.checkParameterIsNotNull(hardwareId, "hardwareId");
            Intrinsics.checkParameterIsNotNull(firmwareVersion, "firmwareVersion");
            // Both values must be non-null or the checks above throw; the map goes out under the
            // keys hardware-id and firmware-version, with the constant's name E4FaultyHardwareId
            // as the message.
            Map pl = MapsKt.mapOf(TuplesKt.to("hardware-id", hardwareId), TuplesKt.to("firmware-version", firmwareVersion));
            Logger.instance.warn(DeviceError.E4FaultyHardwareId.getName(), pl);
        }
    }
}
