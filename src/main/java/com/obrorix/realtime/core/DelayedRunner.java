package com.obrorix.realtime.core;

import android.os.Handler;
import android.os.Looper;

import b.g_2;

/**
 * Runs code on the main thread after a delay. Each instance holds one pending code, and all
 * instances share the static Handler.
 */
public class DelayedRunner {
    public static final DelayedRunnerCompanion instance = new DelayedRunnerCompanion(null);
    private b.d.a.a_2<b.g_2> pending;
    private long delayMillis;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static final class DelayedRunnerCompanion {
        private DelayedRunnerCompanion() {}
        public /* synthetic */ DelayedRunnerCompanion(b.d.b.d marker) {
            this();
        }
    }

    public void cancel() {
        b.d.a.a_2 code = this.pending;
        Object callback = code;
        if (code != null) {
            callback = new CodeRunnable(code);
        }

        handler.removeCallbacks((Runnable) callback, (Object) null);
        this.pending = null;
    }

    /**
     * A later schedule replaces pending, so an earlier post still in the queue runs the newer
     * code, not its own.
     */
    public final void schedule(b.d.a.a_2<b.g_2> code, long delay) {
        b.d.b.g.b(code, "code");
        this.pending = code;
        this.delayMillis = delay;
        handler.postDelayed((Runnable)(new Runnable() {
            @Override
            public final void run() {
                // pending is read when the post fires, so cancel before the delay turns the post
                // into a no-op.
                b.d.a.a_2<b.g_2> current = DelayedRunner.this.pending;
                if (current != null) {
                    current.a();
                }
            }
        }), this.delayMillis);
    }

    /**
     * Each run posts a fresh runnable with the same code and delay. It also sets pending back to
     * this code, replacing anything scheduled in between.
     */
    public final void scheduleRepeating(final b.d.a.a_2<b.g_2> code, final long delayMillis) {
        b.d.b.g.b(code, "code");
        this.pending = code;
        this.delayMillis = delayMillis;
        handler.postDelayed((Runnable) (new Runnable() {
            @Override
            public final void run() {
                b.d.a.a_2<g_2> current = DelayedRunner.this.pending;
                if (current != null) {
                    current.a();
                }

                // re-arms itself until cancel() clears the pending code
                if (DelayedRunner.this.pending != null) {
                    DelayedRunner.this.scheduleRepeating(code, delayMillis);
                }
            }
        }), this.delayMillis);
    }


    public static final b.d.a.a_2 access$getPending$p(DelayedRunner $this) {
        return $this.pending;
    }
}
