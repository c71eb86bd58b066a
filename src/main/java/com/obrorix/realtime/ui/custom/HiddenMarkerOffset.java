/*
 * Returns the fixed value -1000 for every call and ignores both arguments.
 */
package com.obrorix.realtime.ui.custom;

public final class HiddenMarkerOffset implements com.github.a.a.f.e {
    @Override
    public float a(com.github.a.a.h.b.e entry, com.github.a.a.h.a.d h) {
        return -1000.0f;
    }
}
