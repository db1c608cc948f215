/*
 * Holds one mission's progress toward a target and its XP reward, read from JSON through the
 * null-safe accessors.
 */
package com.dorvetor.app.data

import org.json.JSONObject

data class Mission(
    val id: String,
    val title: String,
    val subtitle: String,
    val icon: String,
    val progress: Int,
    val target: Int,
    val unit: String,
    val xp: Int,
    val done: Boolean,
) {
    companion object {
        /**
         * A missing or null target becomes 1 and done becomes false.
         */
        fun from(o: JSONObject) = Mission(
            o.str("id"), o.str("title"), o.str("subtitle"), o.str("icon"),
            o.num("progress"), o.num("target", 1), o.str("unit"),
            o.num("xp"), o.bool("done", false),
        )
    }
}
