/*
 * Maps device types to the integer codes 0, 4, 8 and 19, and back through instance.fromValue;
 * Unknown has a code of its own and is not the result for unmatched values.
 */
package com.obrorix.realtime.core;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum DeviceType {
    Generic(0),
    Beta(4),
    Unknown(8),
    Demo(19);

    public static final DeviceTypeCompanion instance = new DeviceTypeCompanion(null);
    private final int value;

    public static final class DeviceTypeCompanion {
        private DeviceTypeCompanion() {}
        /**
         * Tests codes in declaration order: 4 returns Beta at the outer return, 8 returns Unknown
         * at the inner one, 19 breaks out of checkRest past the Generic fallback and returns Demo,
         * and any unmatched code, such as 3, resets type to Generic.
         */
        public final DeviceType fromValue(int value) {
            DeviceType type = DeviceType.Generic;
            if (value == type.getValue()) {
                type = DeviceType.Generic;
            } else {
                checkBeta: {
                    type = DeviceType.Beta;
                    if (value == type.getValue()) {
                        type = DeviceType.Beta;
                    } else {
                        checkRest: {
                            type = DeviceType.Unknown;
                            if (value == type.getValue()) {
                                type = DeviceType.Unknown;
                            } else {
                                type = DeviceType.Demo;
                                if (value == type.getValue()) {
                                    break checkRest;
                                }

                                type = DeviceType.Generic;
                            }

                            return type;
                        }
                    }

                    return type;
                }
            }

            return type;
        }

        public DeviceTypeCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }

    DeviceType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }
}
