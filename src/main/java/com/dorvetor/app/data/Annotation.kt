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
         * The key "para_index" maps to paragraphIndex. A missing page becomes 1 and a missing
         * color becomes yellow.
         */
        fun from(o: JSONObject) = Annotation(
            str(o, "id"), str(o, "chapter_id"), num(o, "para_index"), num(o, "page", 1),
            str(o, "color", "yellow"), str(o, "quote"), str(o, "note"),
        )
    }
}
