/* Stand-in for the obfuscated chart library (JitPack only, not served): called members only, under the names the code calls. It draws nothing; its data side is real. */
package com.github.a.a.c;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.github.a.a.d.h;
import com.github.a.a.d.i;

/**
 * Bar and line chart base: axes, data, gesture settings and the visible x window. The window
 * starts at its left edge and spans the axis range divided by the view port's x scale.
 */
public abstract class b_2<T extends com.github.a.a.e.c_2<? extends com.github.a.a.h.b.b_2<? extends com.github.a.a.e.i>>> extends View {
    protected T data;
    protected final h xAxis = new h();
    protected final i axisLeft = new i(i.a_2.LEFT);
    protected final i axisRight = new i(i.a_2.RIGHT);
    protected final com.github.a.a.d.e legend = new com.github.a.a.d.e();
    protected final com.github.a.a.d.c description = new com.github.a.a.d.c();
    protected final com.github.a.a.k.k xAxisRenderer = new com.github.a.a.k.k();
    /** The view port. */
    protected com.github.a.a.l.i Q = new com.github.a.a.l.i();
    /** The touch listener. */
    protected com.github.a.a.j.b_2 M;
    private com.github.a.a.j.c_2 gestureListener;
    private float lowestVisibleX;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean pinchZoom;
    private boolean autoScaleMinMax;
    private boolean drawGridBackground;
    private boolean highlightPerTap;
    private boolean highlightPerDrag;
    private boolean doubleTapToZoom;
    private boolean dragDeceleration;
    private boolean clipValuesToContent;
    private float minOffset;
    private String noDataText = "";
    private final float[] extraOffsets = new float[4];
    private final float[] viewPortOffsets = new float[4];

    public b_2(Context context) {
        super(context);
        a();
    }

    /** Builds the touch listener; subclasses may replace it. */
    protected void a() {
        M = new com.github.a.a.j.a_2(this, Q.p(), 3f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || M == null) {
            return super.onTouchEvent(event);
        }
        return M.onTouch(this, event);
    }

    public void setData(T data) {
        // In this stub setData only stores the data, while the library's setData also recomputes
        // the axis ranges and redraws the chart; here the x range comes from the x axis minimum
        // and maximum setters instead.
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public h getXAxis() { return xAxis; }

    public i getAxisLeft() { return axisLeft; }

    public i b(i.a_2 which) { return which == i.a_2.LEFT ? axisLeft : axisRight; }

    public com.github.a.a.d.e getLegend() { return legend; }

    public com.github.a.a.d.c getDescription() { return description; }

    public com.github.a.a.k.k getRendererXAxis() { return xAxisRenderer; }

    public com.github.a.a.l.i getViewPortHandler() { return Q; }

    public void setOnChartGestureListener(com.github.a.a.j.c_2 listener) { gestureListener = listener; }

    public com.github.a.a.j.c_2 getOnChartGestureListener() { return gestureListener; }

    /** Width of the visible x window. */
    public float getVisibleXRange() {
        // The width comes from the x axis range over the view port's x scale, not from mapped
        // pixel edges as in the library; a range of 10 at a scale of 2 gives a window 5 wide.
        return xAxis.u / Q.scaleX();
    }

    public float getLowestVisibleX() {
        return Math.max(xAxis.t(), Math.min(lowestVisibleX, xAxis.s() - getVisibleXRange()));
    }

    public float getHighestVisibleX() {
        return Math.min(xAxis.s(), getLowestVisibleX() + getVisibleXRange());
    }

    /** Moves the left edge of the visible window to x. */
    public void a(float x) {
        lowestVisibleX = x;
    }

    /** Moves the window by a distance in pixels. */
    public void moveByPixels(float dx) {
        if (getWidth() > 0) {
            lowestVisibleX = getLowestVisibleX() + dx / getWidth() * getVisibleXRange();
        }
    }

    /** True while x scaling is enabled. */
    public boolean b_() { return scaleXEnabled; }

    public boolean isDragEnabled() { return dragEnabled; }

    /** Stops the parent from taking this touch sequence. */
    public void A() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /** Extra offsets: left, top, right, bottom. */
    public void c(float left, float top, float right, float bottom) {
        extraOffsets[0] = left;
        extraOffsets[1] = top;
        extraOffsets[2] = right;
        extraOffsets[3] = bottom;
    }

    /** View port offsets: left, top, right, bottom. */
    public void b(float left, float top, float right, float bottom) {
        viewPortOffsets[0] = left;
        viewPortOffsets[1] = top;
        viewPortOffsets[2] = right;
        viewPortOffsets[3] = bottom;
    }

    /** Moves the view to x; this chart has no vertical scroll, so y is ignored. */
    public void b(float x, float y) {
        a(x);
    }

    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }

    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }

    public void setScaleXEnabled(boolean enabled) { scaleXEnabled = enabled; }

    /**
     * These setters and the ones below only store their value, and nothing in this stub reads it,
     * whereas the library's chart applies them when it lays out, draws and handles touch.
     */
    public void setScaleYEnabled(boolean enabled) { scaleYEnabled = enabled; }

    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }

    public void setAutoScaleMinMaxEnabled(boolean enabled) { autoScaleMinMax = enabled; }

    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }

    public void setHighlightPerTapEnabled(boolean enabled) { highlightPerTap = enabled; }

    public void setHighlightPerDragEnabled(boolean enabled) { highlightPerDrag = enabled; }

    public void setDoubleTapToZoomEnabled(boolean enabled) { doubleTapToZoom = enabled; }

    public void setDragDecelerationEnabled(boolean enabled) { dragDeceleration = enabled; }

    public void setClipValuesToContent(boolean enabled) { clipValuesToContent = enabled; }

    public void setMinOffset(float offset) { minOffset = offset; }

    public void setNoDataText(String text) { noDataText = text; }
}
