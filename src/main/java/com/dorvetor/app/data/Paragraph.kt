/*
 * Holds one paragraph's index, text and page; a missing page becomes 1.
 */
package com.dorvetor.app.data

import org.json.JSONObject

data class Paragraph(val index: Int, val text: String, val page: Int) {
    companion object {
        fun from(o: JSONObject) = Paragraph(o.num("index"), o.str("text"), o.num("page", 1))
    }
}
