/* Stand-in for the obfuscated chart library (JitPack only, not served): called members only, under the names the code calls. It draws nothing; its data side is real. */
package com.github.a.a.f;

/** Fill formatter: where the fill under a line ends. */
public interface e {
    float a(com.github.a.a.h.b.e dataSet, com.github.a.a.h.a.d provider);
}
