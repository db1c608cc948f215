/*
 * Holds a quiz's chapter, difficulty and questions, read from JSON.
 */
package com.dorvetor.app.data

import org.json.JSONObject

data class QuizData(
    val id: String,
    val chapter: Chapter,
    val difficulty: String,
    val questions: List<QuizQuestion>,
) {
    companion object {
        /**
         * A null or missing chapter passes an empty object to Chapter.from, and non-object
         * question entries are skipped.
         */
        fun from(o: JSONObject) = QuizData(
            o.str("id"),
            Chapter.from(o.obj("chapter") ?: JSONObject()),
            o.str("difficulty"),
            o.arr("questions").objects().map(QuizQuestion::from),
        )
    }
}
