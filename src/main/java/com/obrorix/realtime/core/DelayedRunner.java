package com.obrorix.realtime.core;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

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

    /**
     * Every post of this runner carries it as its token, so all of them leave the queue.
     */
    public void cancel() {
        handler.removeCallbacksAndMessages(this);
        this.pending = null;
    }

    /**
     * A later schedule replaces pending, so an earlier post still in the queue runs the newer
     * code, not its own, unless cancel came in between.
     */
    public final void schedule(Function0<Unit> code, long delay) {
        Intrinsics.checkParameterIsNotNull(code, "code");
        this.pending = code;
        this.delayMillis = delay;
        handler.postAtTime(new Runnable() {
            @Override
            public final void run() {
                // pending is read when the post fires, so cancel before the delay turns the post
                // into a no-op.
                Function0<Unit> current = DelayedRunner.this.pending;
                if (current != null) {
                    current.invoke();
                }
            }
        }, this, SystemClock.uptimeMillis() + this.delayMillis);
    }

    /**
     * Each run posts a fresh runnable with the same code and delay. It also sets pending back to
     * this code, replacing anything scheduled in between.
     */
    public final void scheduleRepeating(final Function0<Unit> code, final long delayMillis) {
        Intrinsics.checkParameterIsNotNull(code, "code");
        this.pending = code;
        this.delayMillis = delayMillis;
        handler.postAtTime(new Runnable() {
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
        }, this, SystemClock.uptimeMillis() + this.delayMillis);
    }


    public static final Function0 access$getPending$p(DelayedRunner $this) {
        return $this.pending;
    }
}
