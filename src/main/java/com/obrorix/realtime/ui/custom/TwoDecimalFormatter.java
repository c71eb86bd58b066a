/*
 * Prints a value with two decimals and a dot separator in any locale, turning the negative-zero
 * result -0.00 (from, say, -0.004) into 0.00.
 */
package com.obrorix.realtime.ui.custom;

import java.util.Locale;

public final class TwoDecimalFormatter implements com.github.a.a.f.d {
    @Override
    public String a(float f, com.github.a.a.d.a_2 axis) {
        String format = String.format(Locale.US, "%.2f", f);
        return format.equals("-0.00") ? "0.00" : format;
    }
}
