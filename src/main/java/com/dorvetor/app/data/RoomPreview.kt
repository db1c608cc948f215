/*
 * Turns one room JSONObject into a RoomPreview and parses each object in its participants array
 * with RoomMember.from.
 */
package com.dorvetor.app.data

import org.json.JSONObject

data class RoomPreview(
    val id: String,
    val name: String,
    val emoji: String,
    val subject: String,
    val goalMinutes: Int,
    val goalProgress: Int,
    val totalFocusSeconds: Int,
    val membersOnline: Int,
    val membersStudying: Int,
    val isMember: Boolean,
    val participants: List<RoomMember>,
) {
    companion object {
        /**
         * Arguments are positional, and several Int fields sit side by side, so a reordering would
         * still compile but swap counts.
         */
        fun from(o: JSONObject) = RoomPreview(
            o.str("id"),
            o.str("name"),
            o.str("emoji", "📚"),
            o.str("subject"),
            o.num("goal_minutes"),
            o.num("goal_progress"),
            o.num("total_focus_seconds"),
            o.num("members_online"),
            o.num("members_studying"),
            o.bool("is_member"),
            o.arr("participants").objects().map { RoomMember.from(it) },
        )
    }
}
