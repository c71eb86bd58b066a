/*
 * Gives the current wall-clock time as fractional seconds since the Unix epoch, through one static
 * companion instance.
 */
package com.obrorix.realtime.ui.custom;

import java.util.Date;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Clock {
    public static final Companion clock = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final double nowSeconds() {
            // Dividing by 1000.0 rather than 1000 keeps the milliseconds as a fraction, so 1500 ms
            // becomes 1.5 rather than 1.
            return new Date().getTime() / 1000.0d;
        }
    }
}
