/* Stand-in for the obfuscated chart library (JitPack only, not served): called members only, under the names the code calls. It draws nothing; its data side is real. */
package com.github.a.a.h.b;

/** Data set seen by bar, line, scatter, candle and bubble charts. */
public interface b_2<T extends com.github.a.a.e.i> {
    T d(int index);

    boolean d(T entry);

    boolean e(T entry);

    void t();
}
