/*
 * Builds a tutor reply from a JSON object, mapping each object in its sources array through
 * TutorSource.from.
 */
package com.dorvetor.app.data

import org.json.JSONObject

data class TutorAnswer(val answer: String, val sources: List<TutorSource>) {
    companion object {
        fun from(o: JSONObject) = TutorAnswer(
            answer = o.str("answer"),
            sources = o.arr("sources").objects().map { TutorSource.from(it) },
        )
    }
}
