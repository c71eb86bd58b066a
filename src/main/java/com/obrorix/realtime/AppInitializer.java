/*
 * Must run before anything reads UserStore, because until its init runs UserStore's reads give
 * defaults and its writes are dropped.
 */
package com.obrorix.realtime;

import android.content.Context;

import com.obrorix.realtime.storage.UserStore;

/**
 * Prepares what the rest of the start reads: the user's storage.
 */
public final class AppInitializer {
    private AppInitializer() {}

    public static void init(Context context) {
        UserStore.INSTANCE.init(context);
    }
}
