/* Stand-in for the obfuscated chart library (JitPack only, not served): called members only, under the names the code calls. It draws nothing; its data side is real. */
package com.github.a.a.l;

import android.graphics.Matrix;

/** View port: the touch matrix and the x scale limits. */
public class i {
    private final Matrix touchMatrix = new Matrix();
    private float minScaleX = 1f;
    private float maxScaleX = Float.MAX_VALUE;

    public Matrix p() { return touchMatrix; }

    /** Sets the smallest and largest x zoom factor. */
    public void b(float minScaleX, float maxScaleX) {
        this.minScaleX = Math.max(minScaleX, 1f);
        this.maxScaleX = maxScaleX == 0f ? Float.MAX_VALUE : maxScaleX;
    }

    /** The x zoom factor that a scale of 1 becomes within the limits. */
    public float scaleX() {
        // Taken from the limits alone here, not from the touch matrix as in the library.
        return Math.min(Math.max(1f, minScaleX), maxScaleX);
    }
}
