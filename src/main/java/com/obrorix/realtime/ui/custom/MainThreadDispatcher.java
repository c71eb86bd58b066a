package com.obrorix.realtime.ui.custom;

import android.os.Handler;
import android.os.Looper;

import b.g_2;

/**
 * The handler is bound to the main looper when the class loads.
 */
public final class MainThreadDispatcher {
    public static final Poster poster = new Poster(null);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final Handler getMainHandler() {
        return mainHandler;
    }

    public static final class Poster {
        private Poster() {
        }

        public Poster(b.d.b.d marker) {
            this();
        }

        /**
         * Always queues, even when called on the main thread. The code runs after messages already
         * queued.
         */
        public final void post(b.d.a.a_2<g_2> code) {
            MainThreadDispatcher.getMainHandler().post(new CodeRunnable(code));
        }
    }
}
