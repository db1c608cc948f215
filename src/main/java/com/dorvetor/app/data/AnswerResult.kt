/*
 * Records the outcome of one checked quiz answer: the choice made, whether it was right, the right
 * choice, an explanation and a concept.
 */
package com.dorvetor.app.data

import org.json.JSONObject

/** Result of checking a single quiz answer. */
data class AnswerResult(
    val index: Int,
    val selected: Int,
    val correct: Boolean,
    val correctAnswer: Int,
    val explanation: String,
    val concept: String,
) {
    companion object {
        /**
         * The key correct_answer feeds correctAnswer, and selected passes an extra argument, -1,
         * to num.
         */
        fun from(o: JSONObject) = AnswerResult(
            o.num("index"), o.num("selected", -1), o.bool("correct"),
            o.num("correct_answer"), o.str("explanation"), o.str("concept"),
        )
    }
}
