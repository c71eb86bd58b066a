/* Stand-in for the obfuscated chart library (JitPack only, not served): called members only, under the names the code calls. It draws nothing; its data side is real. */
package com.github.a.a.d;

/** X axis. */
public class h extends a_2 {
    public enum a_2 { TOP, BOTTOM }

    private a_2 position = a_2.TOP;

    public void a(a_2 position) { this.position = position; }
}
