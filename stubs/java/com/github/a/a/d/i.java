/* Stand-in for the obfuscated chart library (JitPack only, not served): called members only, under the names the code calls. It draws nothing; its data side is real. */
package com.github.a.a.d;

/** Y axis. */
public class i extends a_2 {
    public enum a_2 { LEFT, RIGHT }

    public enum b_2 { OUTSIDE_CHART }

    private final a_2 dependency;
    private b_2 labelPosition = b_2.OUTSIDE_CHART;

    public i(a_2 dependency) {
        this.dependency = dependency;
    }

    public void a(b_2 labelPosition) { this.labelPosition = labelPosition; }
}
