/* Stand-in for the obfuscated chart library (JitPack only, not served): called members only, under the names the code calls. It draws nothing; its data side is real. */
package com.github.a.a.d;

/** Chart description text. */
public class c extends b {
    private String text = "";

    public void a(String text) { this.text = text; }
}
