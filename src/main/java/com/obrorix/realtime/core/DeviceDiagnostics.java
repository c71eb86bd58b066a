package com.obrorix.realtime.core;

import b.a.x;
import b.d_2;

import java.util.Map;

public final class DeviceDiagnostics {
    public static final DiagnosticsCompanion instance = new DiagnosticsCompanion(null);

    public static final class DiagnosticsCompanion {
        private DiagnosticsCompanion() {}
        public /* synthetic */ DiagnosticsCompanion(b.d.b.d marker) {
            this();
        }

        /**
         * Logs one warning whose message is the E4FaultyHardwareId name, with both values in the
         * payload under "hardware-id" and "firmware-version".
         */
        public final void reportFaultyHardwareId(String hardwareId, String firmwareVersion) {
            b.d.b.g.b(hardwareId, "hardwareId");
            b.d.b.g.b(firmwareVersion, "firmwareVersion");
            Map pl = x.a(d_2.a("hardware-id", hardwareId), d_2.a("firmware-version", firmwareVersion));
            // Before Logger.instance.init has created a sink, this warning is only printed to
            // standard output.
            Logger.instance.warn(DeviceError.E4FaultyHardwareId.getName(), pl);
        }
    }
}
