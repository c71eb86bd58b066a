/*
 * Runs Kotlin functions on the Android main thread through one Handler bound to the main Looper.
 * Poster.post wraps each function in a CodeRunnable and queues it, so it runs later even when post
 * is called from the main thread.
 */
package com.obrorix.realtime.ui.custom;

import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MainThreadDispatcher {
    public static final Poster poster = new Poster(null);
    /**
     * Created at class load; Looper.getMainLooper() is reachable from any thread, so this handler
     * targets the main thread whatever thread loads the class.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final Handler getMainHandler() {
        return mainHandler;
    }

    public static final class Poster {
        private Poster() {
        }

        public Poster(DefaultConstructorMarker marker) {
            this();
        }

        public final void post(Function0<Unit> code) {
            MainThreadDispatcher.getMainHandler().post(new CodeRunnable(code));
        }
    }
}
