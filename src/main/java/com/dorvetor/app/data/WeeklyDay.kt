/*
 * Turns one JSON day entry into that day's minutes, XP and quiz counts, alongside the date and
 * label strings read as given.
 */
package com.dorvetor.app.data

import org.json.JSONObject

data class WeeklyDay(
    val date: String,
    val label: String,
    val minutes: Int,
    val xp: Int,
    val quizzes: Int,
) {
    companion object {
        fun from(o: JSONObject) = WeeklyDay(
            date = o.str("date"),
            label = o.str("label"),
            minutes = o.num("minutes"),
            xp = o.num("xp"),
            quizzes = o.num("quizzes"),
        )
    }
}
