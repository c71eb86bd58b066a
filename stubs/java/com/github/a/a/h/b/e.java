/* Stand-in for the obfuscated chart library (JitPack only, not served): called members only, under the names the code calls. It draws nothing; its data side is real. */
package com.github.a.a.h.b;

/** Line data set. */
public interface e extends b_2<com.github.a.a.e.i> {
    /** Draw values on or off. */
    void c(boolean enabled);
}
