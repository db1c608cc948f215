/*
 * Holds a scoped leaderboard: its ranked entries, the season, and optionally the current user's
 * own entry.
 */
package com.dorvetor.app.data

import org.json.JSONObject

data class Leaderboard(
    val scope: String,
    val entries: List<LeaderboardEntry>,
    val season: Season,
    val me: LeaderboardEntry?,
) {
    companion object {
        /**
         * A missing season still yields a Season, parsed from an empty object, while a missing me
         * stays null.
         */
        fun from(o: JSONObject) = Leaderboard(
            o.str("scope"),
            o.arr("entries").objects().map { LeaderboardEntry.from(it) },
            Season.from(o.obj("season") ?: JSONObject()),
            o.obj("me")?.let { LeaderboardEntry.from(it) },
        )
    }
}
