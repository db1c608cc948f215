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
         * A missing "selected" becomes -1, which cannot equal option index 0.
         */
        fun from(o: JSONObject) = AnswerResult(
            num(o, "index"), num(o, "selected", -1), bool(o, "correct"),
            num(o, "correct_answer"), str(o, "explanation"), str(o, "concept"),
        )
    }
}
