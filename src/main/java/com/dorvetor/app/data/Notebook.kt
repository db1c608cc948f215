/*
 * Holds a notebook's metadata and optional content, read from a JSON object whose updated_at key
 * fills updatedAt.
 */
package com.dorvetor.app.data

import org.json.JSONObject

data class Notebook(
    val id: String,
    val title: String,
    val color: String,
    val preview: String,
    val updatedAt: String,
    val content: String = "",
) {
    companion object {
        /**
         * A missing or null color falls back to #FFCB69, and absent content gives an empty string.
         */
        fun from(o: JSONObject) = Notebook(
            id = o.str("id"),
            title = o.str("title"),
            color = o.str("color", "#FFCB69"),
            preview = o.str("preview"),
            updatedAt = o.str("updated_at"),
            content = o.str("content"),
        )
    }
}
