/* Stand-in for the obfuscated chart library (JitPack only, not served): called members only, under the names the code calls. It draws nothing; its data side is real. */
package com.github.a.a.h.a;

/** Line data provider, handed to a fill formatter. */
public interface d {
    com.github.a.a.e.j getLineData();
}
