/*
 * Maps one JSON object onto a QuizResult, reading snake_case keys into the matching properties and
 * handing the nested chapter, book and me objects and the weak_concepts and results entries to
 * their own from factories.
 */
package com.dorvetor.app.data

import org.json.JSONObject

data class QuizResult(
    val quizId: String, val score: Int, val total: Int, val percent: Int,
    val perfect: Boolean, val xpEarned: Int, val practice: Boolean,
    val oldLevel: Int, val newLevel: Int, val levelUp: Boolean, val levelTitle: String,
    val masteryBefore: Int, val masteryAfter: Int,
    val chapterCleared: Boolean, val bookCompleted: Boolean,
    val chapter: Chapter, val book: Book,
    val weakConcepts: List<WeakResult>, val results: List<AnswerResult>, val me: Me,
) {
    companion object {
        /**
         * When obj returns null for chapter, book or me, an empty JSONObject is passed instead, so
         * each nested from still receives an object; old_level and new_level are the only fields
         * here passed the extra argument 1.
         */
        fun from(o: JSONObject) = QuizResult(
            o.str("quiz_id"), o.num("score"), o.num("total"), o.num("percent"),
            o.bool("perfect"), o.num("xp_earned"), o.bool("practice"),
            o.num("old_level", 1), o.num("new_level", 1), o.bool("level_up"), o.str("level_title"),
            o.num("mastery_before"), o.num("mastery_after"),
            o.bool("chapter_cleared"), o.bool("book_completed"),
            Chapter.from(o.obj("chapter") ?: JSONObject()), Book.from(o.obj("book") ?: JSONObject()),
            o.arr("weak_concepts").objects().map { WeakResult.from(it) },
            o.arr("results").objects().map { AnswerResult.from(it) }, Me.from(o.obj("me") ?: JSONObject()),
        )
    }
}
