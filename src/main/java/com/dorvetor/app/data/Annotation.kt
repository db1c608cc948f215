/*
 * Describes a reading annotation tied to a chapter, paragraph and page, with its colour, quoted
 * text and note, parsed from JSON.
 */
package com.dorvetor.app.data

import org.json.JSONObject

/** A reading annotation. */
data class Annotation(
    val id: String,
    val chapterId: String,
    val paragraphIndex: Int,
    val page: Int,
    val color: String,
    val quote: String,
    val note: String,
) {
    companion object {
        /**
         * The snake_case keys chapter_id and para_index feed chapterId and paragraphIndex.
         */
        fun from(o: JSONObject) = Annotation(
            o.str("id"), o.str("chapter_id"), o.num("para_index"), o.num("page", 1),
            o.str("color", "yellow"), o.str("quote"), o.str("note"),
        )
    }
}
