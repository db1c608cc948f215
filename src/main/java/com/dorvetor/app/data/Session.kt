/*
 * Keeps the auth token, display name and character in a private SharedPreferences file. Each
 * property reads the file again on every access.
 */
package com.dorvetor.app.data

import android.content.Context
import android.content.SharedPreferences

// The session kept on the device: token, name and character.
class Session(context: Context) {
    private val prefs = context.getSharedPreferences("kivo_session", Context.MODE_PRIVATE)

    /**
     * Returns null until saveAuth has run, and again after clear.
     */
    val token: String? get() = prefs.getString("token", null)
    val name: String? get() = prefs.getString("name", null)
    val character: String? get() = prefs.getString("character", null)

    /**
     * apply writes to disk in the background, but the getters see the new values at once.
     */
    fun saveAuth(token: String, name: String, character: String) {
        prefs.edit()
            .putString("token", token)
            .putString("name", name)
            .putString("character", character)
            .apply()
    }

    /**
     * The token is left untouched, so the login survives an identity change.
     */
    fun updateIdentity(name: String, character: String) {
        prefs.edit()
            .putString("name", name)
            .putString("character", character)
            .apply()
    }

    /**
     * Removes every key, the token included.
     */
    fun clear() = prefs.edit().clear().apply()
}
