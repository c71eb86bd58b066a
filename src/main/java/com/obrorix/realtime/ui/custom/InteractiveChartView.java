/*
 * Chart view that draws with rounded stroke caps and joins, stores a TwoFingerZoomListener in M,
 * and lets callers switch all user input on or off in one call.
 */
package com.obrorix.realtime.ui.custom;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;

public final class InteractiveChartView extends com.github.a.a.c.e {
    private boolean interactionEnabled;

    public InteractiveChartView(Context context) {
        super(context);
        this.interactionEnabled = true;
        // Both stroke settings go on the Paint returned by the renderer's b().
        getRenderer().b().setStrokeCap(Paint.Cap.ROUND);
        getRenderer().b().setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void a() {
        // super.a() runs first, so the listener stored in M here is the value left once a()
        // returns.
        super.a();
        this.M = new TwoFingerZoomListener(this, Q.p(), 3.0f);
    }

    public final boolean isInteractionEnabled() {
        return this.interactionEnabled;
    }

    public final void stopScrolling() {
        // stopNestedScroll exists only from API 21, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stopNestedScroll();
        }
    }

    public final void setUserInteractionEnabled(boolean enabled) {
        // The flag and the view's enabled, clickable and touch states are set together;
        // isInteractionEnabled reads only the flag.
        this.interactionEnabled = enabled;
        setEnabled(enabled);
        setClickable(enabled);
        setTouchEnabled(enabled);
    }
}
