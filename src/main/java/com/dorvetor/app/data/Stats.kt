/*
 * Holds the learner's counters and builds them from a JSON object by mapping each snake_case key
 * to a field.
 */
package com.dorvetor.app.data

import org.json.JSONObject

// The learner's statistics.
data class Stats(
    val books: Int,
    val chaptersTotal: Int,
    val chaptersCompleted: Int,
    val quizzes: Int,
    val perfectQuizzes: Int,
    val todayMinutes: Int,
    val todayXp: Int,
    val focusHours: Double,
    val weeklyMinutes: Int,
    val level: Int,
) {
    companion object {
        /**
         * focus_hours alone is read as a Double through dbl, while every other field goes through
         * num. level is the only field that passes an explicit second argument, 1.
         */
        fun from(o: JSONObject) = Stats(
            books = o.num("books"),
            chaptersTotal = o.num("chapters_total"),
            chaptersCompleted = o.num("chapters_completed"),
            quizzes = o.num("quizzes"),
            perfectQuizzes = o.num("perfect_quizzes"),
            todayMinutes = o.num("today_minutes"),
            todayXp = o.num("today_xp"),
            focusHours = o.dbl("focus_hours"),
            weeklyMinutes = o.num("weekly_minutes"),
            level = o.num("level", 1),
        )
    }
}
