/*
 * Maps a chapter JSON object into a Chapter, including its key concepts and its paragraphs, each
 * built through Paragraph.from. content and paragraphs default to empty in the constructor, so a
 * Chapter can be built without them, but from always reads both keys.
 */
package com.dorvetor.app.data

import org.json.JSONObject

data class Chapter(
    val id: String,
    val bookId: String,
    val index: Int,
    val title: String,
    val summary: String,
    val keyConcepts: List<String>,
    val pageStart: Int,
    val pageEnd: Int,
    val status: String,
    val mastery: Int,
    val content: String = "",
    val paragraphs: List<Paragraph> = emptyList(),
) {
    /**
     * Both flags match exact strings, so not_started, the status fallback passed in from, makes
     * both false.
     */
    val completed get() = status == "completed"
    val studying get() = status == "studying"

    companion object {
        /**
         * page_start and page_end are read with 1 as the second argument, and status with
         * not_started, while the other keys use the helpers' plain form.
         */
        fun from(o: JSONObject) = Chapter(
            id = o.str("id"),
            bookId = o.str("book_id"),
            index = o.num("index"),
            title = o.str("title"),
            summary = o.str("summary"),
            keyConcepts = o.arr("key_concepts").strings(),
            pageStart = o.num("page_start", 1),
            pageEnd = o.num("page_end", 1),
            status = o.str("status", "not_started"),
            mastery = o.num("mastery"),
            content = o.str("content"),
            paragraphs = o.arr("paragraphs").objects().map(Paragraph::from),
        )
    }
}
