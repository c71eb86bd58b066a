/* Stand-in for the obfuscated chart library (JitPack only, not served): called members only, under the names the code calls. It draws nothing; its data side is real. */
package com.github.a.a.e;

import java.util.List;

/** LineDataSet: entries and the style the renderer would use. */
public class k extends h<i> implements com.github.a.a.h.b.e {
    public enum a_2 { LINEAR, CUBIC_BEZIER }

    private int color;
    private int fillColor;
    private int fillAlpha;
    private float lineWidth;
    private float circleRadius;
    private float cubicIntensity;
    private boolean drawValues;
    private boolean drawCircles;
    private boolean drawFilled;
    private boolean highlight;
    private boolean drawHorizontalHighlight;
    private boolean drawVerticalHighlight;
    private com.github.a.a.f.e fillFormatter;
    private a_2 mode = a_2.LINEAR;

    public k(List<i> values, String label) {
        super(values, label);
    }

    public void b(int color) { this.color = color; }

    public void f(int fillColor) { this.fillColor = fillColor; }

    public void g(int fillAlpha) { this.fillAlpha = fillAlpha; }

    /**
     * Kept raw here; the library caps the width at 10 and converts dp to pixels.
     */
    public void d(float lineWidth) { this.lineWidth = lineWidth; }

    public void c(float circleRadius) { this.circleRadius = circleRadius; }

    /**
     * Kept raw here; the library clamps the intensity to between 0.05 and 1.
     */
    public void b(float cubicIntensity) { this.cubicIntensity = cubicIntensity; }

    @Override
    public void c(boolean drawValues) { this.drawValues = drawValues; }

    public void e(boolean drawCircles) { this.drawCircles = drawCircles; }

    public void f(boolean drawFilled) { this.drawFilled = drawFilled; }

    public void d(boolean highlight) { this.highlight = highlight; }

    public void a(boolean drawHorizontalHighlight) { this.drawHorizontalHighlight = drawHorizontalHighlight; }

    public void b(boolean drawVerticalHighlight) { this.drawVerticalHighlight = drawVerticalHighlight; }

    public void a(com.github.a.a.f.e fillFormatter) { this.fillFormatter = fillFormatter; }

    public void a(a_2 mode) { this.mode = mode; }
}
