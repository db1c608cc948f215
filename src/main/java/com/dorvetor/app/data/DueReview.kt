/*
 * Holds one concept due for review, with its mastery score and the chapter and book it belongs to.
 */
package com.dorvetor.app.data

import org.json.JSONObject

data class DueReview(
    val id: String,
    val concept: String,
    val mastery: Int,
    val chapterId: String,
    val chapterTitle: String,
    val bookId: String,
    val bookTitle: String,
) {
    companion object {
        /**
         * Arguments are positional, so their order must match the constructor's declaration order.
         */
        fun from(o: JSONObject) = DueReview(
            o.str("id"), o.str("concept"), o.num("mastery"),
            o.str("chapter_id"), o.str("chapter_title"),
            o.str("book_id"), o.str("book_title"),
        )
    }
}
