/* Stand-in for the obfuscated chart library (JitPack only, not served): called members only, under the names the code calls. It draws nothing; its data side is real. */
package com.github.a.a.f;

/** Axis value formatter. */
public interface d {
    String a(float value, com.github.a.a.d.a_2 axis);
}
