/*
 * Touch listener that takes over moves with two or more pointers while field b equals 1, calling
 * A() on the chart held in e and consuming the event; every other event goes to the superclass
 * handler.
 */
package com.obrorix.realtime.ui.custom;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

public final class TwoFingerZoomListener extends com.github.a.a.j.a_2 {
    public TwoFingerZoomListener(com.github.a.a.c.b_2<? extends com.github.a.a.e.c_2<? extends com.github.a.a.h.b.b_2<? extends com.github.a.a.e.i>>> chart, Matrix touchMatrix, float threshold) {
        // Passes all three arguments to the superclass unchanged; InteractiveChartView supplies a
        // threshold of 3.
        super(chart, touchMatrix, threshold);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // A multi-finger move in touch mode 1 is handed to the chart and consumed here.
        if (motionEvent == null || (motionEvent.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_MOVE || motionEvent.getPointerCount() < 2 || this.b != 1) {
            // Reached for a null event, a non-move action, fewer than two pointers, or b other
            // than 1; ACTION_MASK strips the pointer-index bits before the action is compared.
            return super.onTouch(view, motionEvent);
        }
        ((com.github.a.a.c.b_2) this.e).A();
        // Returning true consumes the move, so the superclass handler never sees it.
        return true;
    }
}
