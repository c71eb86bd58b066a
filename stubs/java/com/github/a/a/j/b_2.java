/* Stand-in for the obfuscated chart library (JitPack only, not served): called members only, under the names the code calls. It draws nothing; its data side is real. */
package com.github.a.a.j;

import android.view.View;

/** Chart touch listener: touch mode, last gesture and the chart it serves. */
public abstract class b_2<T extends View> implements View.OnTouchListener {
    public enum a_2 { NONE, DRAG, X_ZOOM, PINCH_ZOOM }

    public static final int NONE = 0;
    public static final int DRAG = 1;

    /** The touch mode. */
    protected int b = NONE;
    protected a_2 lastGesture = a_2.NONE;
    /** The chart. */
    protected T e;

    public b_2(T chart) {
        this.e = chart;
    }
}
