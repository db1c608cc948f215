/*
 * Holds one achievement's text, icon, target, progress and unlock flag, built from a JSON object
 * through the companion's from.
 */
package com.dorvetor.app.data

import org.json.JSONObject

/** An achievement with its progress towards a target. */
data class Achievement(
    val id: String,
    val title: String,
    val description: String,
    val icon: String,
    val target: Int,
    val progress: Int,
    val unlocked: Boolean,
) {
    companion object {
        /**
         * Reads each key in constructor order; only target passes an extra argument, 1, to num.
         */
        fun from(o: JSONObject) = Achievement(
            o.str("id"), o.str("title"), o.str("description"), o.str("icon"),
            o.num("target", 1), o.num("progress"), o.bool("unlocked"),
        )
    }
}
