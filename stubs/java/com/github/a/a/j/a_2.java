/* Stand-in for the obfuscated chart library (JitPack only, not served): called members only, under the names the code calls. It draws nothing; its data side is real. */
package com.github.a.a.j;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.github.a.a.c.b_2;

/**
 * Bar and line chart touch listener: a one-finger move drags the view and is reported to the
 * chart's gesture listener as a translation; the gesture's start and end are reported too.
 */
public class a_2 extends com.github.a.a.j.b_2<b_2<?>> {
    private final Matrix touchMatrix;
    private final float dragTriggerDistance;
    private float startX;
    private float startY;

    public a_2(b_2<?> chart, Matrix touchMatrix, float dragTriggerDistance) {
        super(chart);
        this.touchMatrix = touchMatrix;
        this.dragTriggerDistance = dragTriggerDistance;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        c_2 listener = e.getOnChartGestureListener();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                lastGesture = a_2.NONE;
                if (listener != null) listener.a(event, lastGesture);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dX = event.getX() - startX;
                float dY = event.getY() - startY;
                // Only horizontal travel starts a drag in this stub, while the library measures
                // the straight-line distance from the touch start.
                if (b != DRAG && Math.abs(dX) > dragTriggerDistance && e.isDragEnabled()) {
                    b = DRAG;
                }
                if (b == DRAG) {
                    lastGesture = a_2.DRAG;
                    e.moveByPixels(-dX);
                    startX = event.getX();
                    startY = event.getY();
                    if (listener != null) listener.b(event, dX, dY);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                b = NONE;
                if (listener != null) listener.b(event, lastGesture);
                return true;
            default:
                // Second-finger and other actions land here unhandled, so nothing zooms, flings or
                // highlights, unlike the library's listener.
                return false;
        }
    }
}
