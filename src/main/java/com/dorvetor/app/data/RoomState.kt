/*
 * Builds one room's full detail from a JSON object by reading snake_case keys into typed fields.
 * It also builds the room's member list, whose entries are made by RoomMember.from.
 */
package com.dorvetor.app.data

import org.json.JSONObject

// One room's detail.
data class RoomState(
    val id: String,
    val name: String,
    val emoji: String,
    val subject: String,
    val goalMinutes: Int,
    val goalSeconds: Int,
    val goalProgress: Int,
    val totalFocusSeconds: Int,
    val membersOnline: Int,
    val membersStudying: Int,
    val membersCount: Int,
    val isMember: Boolean,
    val myState: String,
    val myFocusSeconds: Int,
    val members: List<RoomMember>,
) {
    companion object {
        /**
         * Only emoji and my_state pass an explicit second argument to str, "📚" and "idle". Every
         * count goes through num. members turns the members array into objects and maps each
         * through RoomMember.from, so member order follows the array.
         */
        fun from(o: JSONObject) = RoomState(
            id = o.str("id"),
            name = o.str("name"),
            emoji = o.str("emoji", "📚"),
            subject = o.str("subject"),
            goalMinutes = o.num("goal_minutes"),
            goalSeconds = o.num("goal_seconds"),
            goalProgress = o.num("goal_progress"),
            totalFocusSeconds = o.num("total_focus_seconds"),
            membersOnline = o.num("members_online"),
            membersStudying = o.num("members_studying"),
            membersCount = o.num("members_count"),
            isMember = o.bool("is_member"),
            myState = o.str("my_state", "idle"),
            myFocusSeconds = o.num("my_focus_seconds"),
            members = o.arr("members").objects().map(RoomMember::from),
        )
    }
}
