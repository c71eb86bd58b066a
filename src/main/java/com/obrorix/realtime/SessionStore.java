/*
 * A singleton whose clear wipes the stored user JSON and email and then calls RealtimeUser's
 * logout.
 */
package com.obrorix.realtime;

import com.obrorix.realtime.core.RealtimeUser;
import com.obrorix.realtime.storage.UserStore;

/**
 * The signed-in session on the device: clearing it forgets the stored user, so the next start
 * asks for a login.
 */
public final class SessionStore {
    public static final SessionStore instance = new SessionStore();

    private SessionStore() {}

    public void clear() {
        // Writing null removes the key, as SharedPreferences' putString does with null; if
        // UserStore was never initialised, these writes do nothing.
        UserStore.INSTANCE.setUserJson(null);
        UserStore.INSTANCE.setEmail(null);
        RealtimeUser.Companion.logout();
    }
}
