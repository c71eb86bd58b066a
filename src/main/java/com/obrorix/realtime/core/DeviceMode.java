/*
 * Maps device modes to the integer codes 0, 2 and 100, and back again through instance.fromValue.
 */
package com.obrorix.realtime.core;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum DeviceMode {
    Normal(0),
    Study(2),
    Admin(100);

    public static final DeviceModeCompanion instance = new DeviceModeCompanion(null);
    private final int value;

    public static final class DeviceModeCompanion {
        private DeviceModeCompanion() {}
        /**
         * Compares value against each constant's code in turn; a match on Admin breaks out of
         * checkRest still holding Admin, and any other code falls back to Normal, so 2 gives
         * Study, 100 gives Admin and 7 gives Normal.
         */
        public final DeviceMode fromValue(int value) {
            DeviceMode mode = DeviceMode.Normal;
            if (value == mode.getValue()) {
                mode = DeviceMode.Normal;
            } else {
                checkRest: {
                    mode = DeviceMode.Study;
                    if (value == mode.getValue()) {
                        mode = DeviceMode.Study;
                    } else {
                        mode = DeviceMode.Admin;
                        if (value == mode.getValue()) {
                            break checkRest;
                        }

                        mode = DeviceMode.Normal;
                    }
                }
            }

            return mode;
        }

        public DeviceModeCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }

    DeviceMode(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }
}
