/*
 * Maps one JSON object into a typed record of a chapter to continue, for book and chapter display.
 */
package com.dorvetor.app.data

import org.json.JSONObject

data class ContinueChapter(
    val bookId: String, val bookTitle: String, val chapterId: String,
    val chapterTitle: String, val mastery: Int, val status: String,
) {
    companion object {
        /**
         * Reads each field by key through str and num.
         */
        fun from(o: JSONObject) = ContinueChapter(
            o.str("book_id"), o.str("book_title"), o.str("chapter_id"),
            o.str("chapter_title"), o.num("mastery"), o.str("status"),
        )
    }
}
