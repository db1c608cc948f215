/*
 * Maps one JSON object onto a QuizQuestion by key, reading options as a list of strings; page is
 * the only field passed the extra argument 1.
 */
package com.dorvetor.app.data

import org.json.JSONObject

data class QuizQuestion(
    val index: Int, val q: String, val options: List<String>,
    val answer: Int, val explanation: String, val concept: String, val page: Int,
) {
    companion object {
        fun from(o: JSONObject) = QuizQuestion(
            o.num("index"), o.str("q"), o.arr("options").strings(),
            o.num("answer"), o.str("explanation"), o.str("concept"), o.num("page", 1),
        )
    }
}
