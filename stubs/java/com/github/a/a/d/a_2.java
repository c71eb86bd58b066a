/* Stand-in for the obfuscated chart library (JitPack only, not served): called members only, under the names the code calls. It draws nothing; its data side is real. */
package com.github.a.a.d;

/** Axis base: bounds, range, labels and formatter. */
public abstract class a_2 extends b {
    /** The axis range, max - min. */
    public float u;
    protected float minimum;
    protected float maximum;
    protected int labelCount = 6;
    protected boolean forceLabels;
    protected int gridColor;
    protected int axisLineColor;
    protected boolean drawAxisLine = true;
    protected boolean drawGridLines = true;
    protected boolean drawLimitLinesBehind;
    protected boolean drawLabels = true;
    protected boolean granularity;
    protected boolean drawZeroLine;
    protected com.github.a.a.f.d formatter;

    public void a(float minimum) {
        this.minimum = minimum;
        u = Math.abs(maximum - minimum);
    }

    public void b(float maximum) {
        this.maximum = maximum;
        u = Math.abs(maximum - minimum);
    }

    public float s() { return maximum; }

    public float t() { return minimum; }

    public void a(com.github.a.a.f.d formatter) { this.formatter = formatter; }

    public void a(int count, boolean force) {
        // Stored as given here; the library clamps the label count to between 2 and 25.
        labelCount = count;
        forceLabels = force;
    }

    public void a(int axisLineColor) { this.axisLineColor = axisLineColor; }

    public void e(int gridColor) { this.gridColor = gridColor; }

    public void a(boolean drawAxisLine) { this.drawAxisLine = drawAxisLine; }

    public void b(boolean drawGridLines) { this.drawGridLines = drawGridLines; }

    public void c(boolean drawLimitLinesBehind) { this.drawLimitLinesBehind = drawLimitLinesBehind; }

    public void d(boolean drawLabels) { this.drawLabels = drawLabels; }

    public void f(boolean granularity) { this.granularity = granularity; }

    public void g(boolean drawZeroLine) { this.drawZeroLine = drawZeroLine; }
}
