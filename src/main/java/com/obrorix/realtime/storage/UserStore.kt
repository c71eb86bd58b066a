/*
 * A Kotlin object holding a nullable SharedPreferences; each property reads or writes one key
 * through it. Before init the getters give 0 or null, and the safe calls make the setters do
 * nothing. Writes use apply, so they show up in memory at once and reach the disk later.
 */
package com.obrorix.realtime.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * The signed-in user as kept on the device: the data version, the user's JSON and the email of
 * very old versions. Reads give the defaults until init has run.
 */
object UserStore {
    private var preferences: SharedPreferences? = null

    fun init(context: Context) {
        preferences = context.getSharedPreferences("realtime_user", Context.MODE_PRIVATE)
    }

    var version: Int
        get() = preferences?.getInt("version", 0) ?: 0
        set(value) { preferences?.edit()?.putInt("version", value)?.apply() }

    var userJson: String?
        get() = preferences?.getString("user_json", null)
        set(value) { preferences?.edit()?.putString("user_json", value)?.apply() }

    var email: String?
        get() = preferences?.getString("email", null)
        set(value) { preferences?.edit()?.putString("email", value)?.apply() }
}
