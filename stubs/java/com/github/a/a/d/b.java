/* Stand-in for the obfuscated chart library (JitPack only, not served): called members only, under the names the code calls. It draws nothing; its data side is real. */
package com.github.a.a.d;

import android.graphics.Typeface;

/** Component base: enabled flag and text style. */
public abstract class b {
    protected boolean enabled = true;
    protected int textColor;
    protected float textSize;
    protected float yOffset;
    protected Typeface typeface;

    public void e(boolean enabled) { this.enabled = enabled; }

    public void d(int textColor) { this.textColor = textColor; }

    /**
     * Kept raw here, where the library clamps it to 6..24 dp and converts it to pixels.
     */
    public void f(float textSize) { this.textSize = textSize; }

    public void e(float yOffset) { this.yOffset = yOffset; }

    public void a(Typeface typeface) { this.typeface = typeface; }
}
