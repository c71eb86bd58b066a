/* Stand-in for the obfuscated chart library (JitPack only, not served): called members only, under the names the code calls. It draws nothing; its data side is real. */
package com.github.a.a.k;

import android.graphics.Paint;

/** X axis renderer: only its label paint. */
public class k {
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Paint a() { return labelPaint; }
}
