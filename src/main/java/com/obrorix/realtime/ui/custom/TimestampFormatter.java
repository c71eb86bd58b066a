/*
 * Axis label formatter that treats each value as seconds after startTime and prints that moment in
 * local time as hh:mm:ss, a 12-hour clock with no AM/PM marker.
 */
package com.obrorix.realtime.ui.custom;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class TimestampFormatter implements com.github.a.a.f.d {
    public static final Companion formatter = new Companion(null);
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("hh:mm:ss", Locale.getDefault());
    private double startTime;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public final void setStartTime(double startTime) {
        this.startTime = startTime;
    }

    @Override
    public String a(float f, com.github.a.a.d.a_2 axis) {
        double seconds = this.startTime + f;
        // The zone is set on every call, so labels follow a change of the default zone.
        dateFormatter.setTimeZone(TimeZone.getDefault());
        // Example: startTime 1,000,000,000 and f 30.5 give 1,000,000,030.5 s, which is
        // 1,000,000,030,500 ms.
        long epochMs = (long) (seconds * 1000);
        return dateFormatter.format(new Date(epochMs));
    }
}
