/*
 * Holds one leaderboard row: rank, user identity, level, XP totals, streak, and the self, demo and
 * follow flags.
 */
package com.dorvetor.app.data

import org.json.JSONObject

data class LeaderboardEntry(
    val rank: Int,
    val userId: String,
    val name: String,
    val character: String,
    val university: String,
    val level: Int,
    val xp: Int,
    val weeklyXp: Int,
    val streak: Int,
    val isMe: Boolean,
    val isDemo: Boolean,
    val following: Boolean,
) {
    companion object {
        /**
         * Arguments are positional and must follow declaration order; only character and level
         * pass explicit defaults, "nova" and 1, to str and num.
         */
        fun from(o: JSONObject) = LeaderboardEntry(
            o.num("rank"), o.str("user_id"), o.str("name"),
            o.str("character", "nova"), o.str("university"),
            o.num("level", 1), o.num("xp"), o.num("weekly_xp"), o.num("streak"),
            o.bool("is_me"), o.bool("is_demo"), o.bool("following"),
        )
    }
}
