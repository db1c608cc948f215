package com.dorvetor.app

import com.dorvetor.app.data.Me
import org.json.JSONObject

/** Update profile fields; only the non-null arguments are sent. */
internal suspend fun KivoViewModel.updateProfile(
    name: String? = null,
    character: String? = null,
    dailyGoalMinutes: Int? = null,
    soundOn: Boolean? = null,
    reduceMotion: Boolean? = null,
    onDone: (() -> Unit)? = null,
) {
    try {
        // Only non-null arguments become keys, so a call with every field null sends an empty
        // object.
        val body = JSONObject().apply {
            name?.let { put("name", it) }
            character?.let { put("character", it) }
            dailyGoalMinutes?.let { put("daily_goal_minutes", it) }
            soundOn?.let { put("sound_on", it) }
            reduceMotion?.let { put("reduce_motion", it) }
        }
        val resp = api.patch("/api/me", body)
        val me = Me.from(resp)
        // Identity is taken from the server's reply, not from the arguments, so the session
        // matches what was saved.
        session.updateIdentity(me.name, me.character)
        update { it.copy(me = me, info = "اتحفظت التغييرات ✨") }
        // Runs only after a successful save. On failure, fail(e) handles it instead.
        onDone?.invoke()
    } catch (e: Throwable) {
        fail(e)
    }
}
