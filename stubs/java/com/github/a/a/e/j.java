/* Stand-in for the obfuscated chart library (JitPack only, not served): called members only, under the names the code calls. It draws nothing; its data side is real. */
package com.github.a.a.e;

/** Line data. */
public class j extends c_2<com.github.a.a.h.b.e> {
    public j(com.github.a.a.h.b.e... sets) {
        super(sets);
    }
}
