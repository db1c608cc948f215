/*
 * Maps a book JSON object into an immutable Book, with status flags and a failure message derived
 * from its fields. Book.from reads each snake_case key into the matching property and builds
 * nextChapter through Chapter.from when that object is present. The full chapter list is parsed
 * only when withChapters is true, so callers that skip it get an empty list.
 */
package com.dorvetor.app.data

import org.json.JSONObject

data class Book(
    val id: String,
    val title: String,
    val subject: String,
    val status: String,
    val error: String,
    val pageCount: Int,
    val chaptersTotal: Int,
    val chaptersCompleted: Int,
    val progress: Int,
    val mastery: Int,
    val xpEarned: Int,
    val coverColor: String,
    val isDemo: Boolean,
    val sourceType: String,
    val summary: String,
    val estimatedRequiredStudyMinutes: Int,
    val difficulty: String,
    val nextChapter: Chapter?,
    val chapters: List<Chapter>,
) {
    /**
     * The three flags compare status to exact lowercase strings, so at most one is true, and any
     * other status leaves all three false.
     */
    val ready get() = status == "ready"
    val processing get() = status == "processing"
    val failed get() = status == "failed"

    /** The failure text: the book's own error, else a fixed line. */
    val userFacingStatus get() = error.ifBlank { "معرفناش نجهّز الكتاب ده. جرّب ترفعه تاني." }

    companion object {
        /**
         * withChapters defaults to false, so callers must opt in to get chapters, while
         * nextChapter is parsed either way. Only cover_color is read with a non-empty second
         * argument to str.
         */
        fun from(o: JSONObject, withChapters: Boolean = false) = Book(
            id = o.str("id"),
            title = o.str("title"),
            subject = o.str("subject"),
            status = o.str("status"),
            error = o.str("error"),
            pageCount = o.num("page_count"),
            chaptersTotal = o.num("chapters_total"),
            chaptersCompleted = o.num("chapters_completed"),
            progress = o.num("progress"),
            mastery = o.num("mastery"),
            xpEarned = o.num("xp_earned"),
            coverColor = o.str("cover_color", "#7566E8"),
            isDemo = o.bool("is_demo"),
            sourceType = o.str("source_type"),
            summary = o.str("summary"),
            estimatedRequiredStudyMinutes = o.num("estimated_required_study_minutes"),
            difficulty = o.str("difficulty"),
            nextChapter = o.obj("next_chapter")?.let(Chapter::from),
            chapters = if (withChapters) o.arr("chapters").objects().map(Chapter::from)
                       else emptyList(),
        )
    }
}
