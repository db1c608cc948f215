/*
 * Wraps the text field of a JSON transcription response.
 */
package com.dorvetor.app.data

import org.json.JSONObject

data class Transcription(val text: String) {
    companion object {
        fun from(o: JSONObject) = Transcription(o.str("text"))
    }
}
