/*
 * Turns one member JSONObject into a RoomMember by reading each snake_case key into the matching
 * property through the str, num and bool helpers.
 */
package com.dorvetor.app.data

import org.json.JSONObject

data class RoomMember(
    val userId: String,
    val name: String,
    val character: String,
    val level: Int,
    val state: String,
    val subject: String,
    val focusSeconds: Int,
    val isMe: Boolean,
    val isDemo: Boolean,
    val online: Boolean,
) {
    companion object {
        /**
         * Arguments are positional, so their order must match the constructor; swapping two String
         * keys would still compile.
         */
        fun from(o: JSONObject) = RoomMember(
            o.str("user_id"),
            o.str("name"),
            o.str("character", "nova"),
            o.num("level", 1),
            o.str("state", "idle"),
            o.str("subject"),
            o.num("focus_seconds"),
            o.bool("is_me"),
            o.bool("is_demo"),
            o.bool("online", true),
        )
    }
}
