/*
 * Holds the signed-in user parsed from JSON and caches one instance in the companion, backed by
 * UserStore.userJson. getUser lazily builds that instance from the stored JSON, or, when only a
 * legacy email is stored, from synthesised JSON with id 0 and default type and category. Invalid
 * or unparseable data leaves it null. saveUser writes JSON and then rebuilds the cache. migrate
 * hands a MigrationCallback to StartupHelper.fetch, and the callback saves the fetched user and
 * records version 8202 so later migrations return early.
 */
package com.obrorix.realtime.core

import android.util.Log
import com.squareup.okhttp.Callback
import com.squareup.okhttp.Request
import com.squareup.okhttp.Response
import com.obrorix.realtime.StartupHelper
import com.obrorix.realtime.storage.UserStore
import org.json.JSONObject
import java.io.IOException

/**
 * Each field reads its key with opt and a safe cast, so a missing key or a value of another JSON
 * type falls back to a default (id 0, empty email, Generic, Normal) instead of throwing; for
 * example, user_id sent as the string "5" yields id 0.
 */
class RealtimeUser(jsonObject: JSONObject) {
    @Suppress("UNCHECKED_CAST")
    val id: Int = (jsonObject.opt("user_id") as? Int) ?: 0

    @Suppress("UNCHECKED_CAST")
    var email: String = (jsonObject.opt("user_email") as? String) ?: ""
        private set

    @Suppress("UNCHECKED_CAST")
    private var type = DeviceType.instance.fromValue(((jsonObject.opt("user_type") as? Int) ?: DeviceType.Generic.value))

    @Suppress("UNCHECKED_CAST")
    var category = DeviceMode.instance.fromValue(((jsonObject.opt("user_category") as? Int) ?: DeviceMode.Normal.value))
        private set


    /**
     * Runs after the property initializers above, so email already holds user_email; only a blank
     * value falls back to username.
     */
    init {
        if (email.trim().isEmpty()) {
            // fallback for very old responses
            @Suppress("UNCHECKED_CAST")
            email = (jsonObject.opt("username") as? String) ?: ""
        }
    }

    fun toJson() : String {
        val result = JSONObject()

        result.put("user_id", id)
        result.put("user_email", email)
        result.put("user_type", type.value)
        result.put("user_category", category.value)

        return result.toString()
    }

    /**
     * Id 0 passes, so users built from a missing id or a legacy email stay valid while the email
     * is non-blank; only a negative id or a blank email is rejected.
     */
    fun isInvalid() = (id < 0) || email.trim().isEmpty()

    companion object {
        private var instance: RealtimeUser? = null

        fun migrate() {
            // Skips only when the version is already 8202 or later and cached JSON exists; a lower
            // version or an empty cache starts a migration even if a user is loaded.
            if ((UserStore.version >= 8202) && !isCacheEmpty()) {
                return
            }
            if (!StartupHelper.isReady()) {
                return
            }

            StartupHelper.fetch(Companion.MigrationCallback())
        }

        // Resetting instance forces getUser to reparse the just-written JSON, so the cache matches
        // the store; a saved user that fails isInvalid leaves the cache null.
        fun saveUser(user : RealtimeUser) {
            UserStore.userJson = user.toJson()
            instance = null
            getUser()
        }

        fun clearUser() {
            getUser()
        }

        fun getUser() : RealtimeUser? {
            // Only the first call after a reset reads the store; later calls return the cached
            // object even if UserStore changes meanwhile.
            if (instance == null) {
                val raw : String? = UserStore.userJson

                if (raw != null) {
                    try {
                        val json = JSONObject(raw)
                        instance = RealtimeUser(json)
                        if (instance!!.isInvalid()) {
                            instance = null
                        }
                    } catch (e : Exception) {
                        // A malformed cached user is left unset.
                    }
                } else {
                    // very-old API versions

                    val email = UserStore.email

                    // Nothing usable is stored, so the still-null cache is returned.
                    if (email == null || email.trim().isEmpty()) {
                        return instance
                    }

                    val json = JSONObject()
                    json.put("user_id", 0)
                    json.put("user_email", email)
                    json.put("user_type", DeviceType.Generic.value)
                    json.put("user_category", DeviceMode.Normal.value)
                    instance = RealtimeUser(json)
                    if (instance!!.isInvalid()) {
                        instance = null
                    }
                }
            }

            return instance
        }

        fun isLoggedIn() : Boolean {
            return StartupHelper.isReady() && (getUser() != null)
        }

        // Drops only the in-memory cache; UserStore keeps its JSON, so the next getUser rebuilds
        // the same user.
        fun logout() {
            instance = null
        }

        private fun isCacheEmpty() : Boolean {
            return UserStore.userJson == null || UserStore.userJson!!.isBlank() || UserStore.userJson!!.isEmpty()
        }

        class MigrationCallback : Callback {
            override fun onFailure(request: Request, e: IOException) {
                Log.e("[RealtimeUser migrate]", "MIGRATION FAILED", e)
            }

            override fun onResponse(response: Response) {
                try {
                    // Expects a body with a status string and a payload object; a missing field, a
                    // non-object payload or a malformed body throws and reaches the catch below,
                    // leaving the store and version unchanged.
                    val jsonResponse = JSONObject(response.body().string())
                    if ("ok" == jsonResponse.getString("status")) {
                        // Successful request was made but parsing may still fail.
                        val user = RealtimeUser(jsonResponse["payload"] as JSONObject)
                        if (!user.isInvalid()) {
                            // Expected response.
                            // Check the integrity of the object before marking migration as successful.

                            // Migrated user principal data (id, email) and new device type value and set version to this point
                            // to prevent further migrations.
                            Companion.saveUser(user)
                            // The version is written only on this valid-user path, so every
                            // failure path leaves it as it was and the next migrate call can try
                            // again.
                            UserStore.version = 8202

                            Log.i("[RealtimeUser migrate]", "MIGRATION OK")
                        } else {
                            // The payload did not describe a usable user.
                            Log.e("[RealtimeUser migrate]", "MIGRATION FAILED WRONG RESPONSE")
                        }
                    } else {
                        // Returned payload but with status different than "ok"
                        Log.e("[RealtimeUser migrate]", "MIGRATION FAILED WRONG RESPONSE")
                    }
                } catch (e: Exception) {
                    Log.e("[RealtimeUser migrate]", "MIGRATION BAD RESPONSE", e)
                }
            }

        }
    }

}
