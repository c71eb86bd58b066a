/* Stand-in for the obfuscated chart library (JitPack only, not served): called members only, under the names the code calls. It draws nothing; its data side is real. */
package com.github.a.a.c;

import android.content.Context;

/** Line chart. */
public class e extends b_2<com.github.a.a.e.j> implements com.github.a.a.h.a.d {
    private final com.github.a.a.k.d renderer = new com.github.a.a.k.d();

    public e(Context context) {
        super(context);
    }

    @Override
    public com.github.a.a.e.j getLineData() {
        return data;
    }

    public com.github.a.a.k.d getRenderer() {
        return renderer;
    }
}
