/*
 * Truncates toward zero, so 2.9 gives "2" and -2.9 gives "-2".
 */
package com.obrorix.realtime.ui.custom;

public final class IntegerFormatter implements com.github.a.a.f.d {
    @Override
    public String a(float f, com.github.a.a.d.a_2 axis) {
        return String.valueOf((int) f);
    }
}
