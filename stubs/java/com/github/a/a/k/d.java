/* Stand-in for the obfuscated chart library (JitPack only, not served): called members only, under the names the code calls. It draws nothing; its data side is real. */
package com.github.a.a.k;

import android.graphics.Paint;

/** Line renderer: only its paint. */
public class d {
    private final Paint renderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Paint b() { return renderPaint; }
}
