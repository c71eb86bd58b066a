package com.obrorix.realtime.core;

import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Runs code on the main thread after a delay. Each instance holds one pending code, and all
 * instances share the static Handler.
 */
public class DelayedRunner {
    public static final DelayedRunnerCompanion instance = new DelayedRunnerCompanion(null);
    private Function0<Unit> pending;
    private long delayMillis;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static final class DelayedRunnerCompanion {
        private DelayedRunnerCompanion() {}
        public /* synthetic */ DelayedRunnerCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public void cancel() {
        Function0 code = this.pending;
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
    public final void schedule(Function0<Unit> code, long delay) {
        Intrinsics.checkParameterIsNotNull(code, "code");
        this.pending = code;
        this.delayMillis = delay;
        handler.postDelayed((Runnable)(new Runnable() {
            @Override
            public final void run() {
                // pending is read when the post fires, so cancel before the delay turns the post
                // into a no-op.
                Function0<Unit> current = DelayedRunner.this.pending;
                if (current != null) {
                    current.invoke();
                }
            }
        }), this.delayMillis);
    }

    /**
     * Each run posts a fresh runnable with the same code and delay. It also sets pending back to
     * this code, replacing anything scheduled in between.
     */
    public final void scheduleRepeating(final Function0<Unit> code, final long delayMillis) {
        Intrinsics.checkParameterIsNotNull(code, "code");
        this.pending = code;
        this.delayMillis = delayMillis;
        handler.postDelayed((Runnable) (new Runnable() {
            @Override
            public final void run() {
                Function0<Unit> current = DelayedRunner.this.pending;
                if (current != null) {
                    current.invoke();
                }

                // re-arms itself until cancel() clears the pending code
                if (DelayedRunner.this.pending != null) {
                    DelayedRunner.this.scheduleRepeating(code, delayMillis);
                }
            }
        }), this.delayMillis);
    }


    public static final Function0 access$getPending$p(DelayedRunner $this) {
        return $this.pending;
    }
}
