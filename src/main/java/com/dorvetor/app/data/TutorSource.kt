/*
 * Converts one JSON source entry into a chapter reference, reading the snake_case keys chapter_id
 * and chapter_title plus page.
 */
package com.dorvetor.app.data

import org.json.JSONObject

data class TutorSource(val chapterId: String, val chapterTitle: String, val page: Int) {
    companion object {
        fun from(o: JSONObject) = TutorSource(
            chapterId = o.str("chapter_id"),
            chapterTitle = o.str("chapter_title"),
            page = o.num("page", 1),
        )
    }
}
