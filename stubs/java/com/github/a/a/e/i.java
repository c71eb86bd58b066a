/* Stand-in for the obfuscated chart library (JitPack only, not served): called members only, under the names the code calls. It draws nothing; its data side is real. */
package com.github.a.a.e;

/** Entry: one (x, y) point with optional data. */
public class i {
    private float x;
    private float y;
    private Object data;

    public i(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public i(float x, float y, Object data) {
        this(x, y);
        this.data = data;
    }

    public float i() {
        return x;
    }

    public float b() {
        return y;
    }

    public Object h() {
        return data;
    }
}
