package com.obrorix.realtime.core;

/**
 * Adapts a code object to Runnable. Each run invokes the code once.
 */
final class CodeRunnable implements Runnable {
    private final b.d.a.a_2 code;

    @Override
    public final void run() {
        b.d.b.g.a(this.code.a(), "invoke(...)");
    }

    CodeRunnable(b.d.a.a_2 code) {
        this.code = code;
    }
}
