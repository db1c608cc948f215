/*
 * Parses one JSON entry recording whether a concept was answered correctly and why, from the
 * concept, correct and explanation keys.
 */
package com.dorvetor.app.data

import org.json.JSONObject

data class WeakResult(val concept: String, val correct: Boolean, val explanation: String) {
    companion object {
        fun from(o: JSONObject) = WeakResult(
            concept = o.str("concept"),
            correct = o.bool("correct"),
            explanation = o.str("explanation"),
        )
    }
}
