/*
 * Builds a chapter's detail from one JSON object: the chapter, its book, its annotations and the
 * ids of the neighbouring chapters. If obj returns null for "chapter" or "book", an empty
 * JSONObject is passed instead, so Chapter.from and Book.from are still called.
 */
package com.dorvetor.app.data

import org.json.JSONObject

data class ChapterDetail(
    val chapter: Chapter,
    val book: Book,
    val annotations: List<Annotation>,
    val prevChapterId: String?,
    val nextChapterId: String?
) {
    companion object {
        fun from(o: JSONObject): ChapterDetail {
            return ChapterDetail(
                chapter = Chapter.from(o.obj("chapter") ?: JSONObject()),
                book = Book.from(o.obj("book") ?: JSONObject()),
                annotations = o.arr("annotations")
                    .objects()
                    .map { Annotation.from(it) },
                prevChapterId = if (o.isNull("prev_chapter_id")) {
                    null
                } else {
                    o.optString("prev_chapter_id").takeIf { it.isNotBlank() }
                },
                nextChapterId = if (o.isNull("next_chapter_id")) {
                    null
                } else {
                    o.optString("next_chapter_id").takeIf { it.isNotBlank() }
                }
            )
        }
    }
}
