package com.dorvetor.app

import com.dorvetor.app.data.Achievement
import com.dorvetor.app.data.Annotation
import com.dorvetor.app.data.AnswerResult
import com.dorvetor.app.data.Book
import com.dorvetor.app.data.Chapter
import com.dorvetor.app.data.ChapterDetail
import com.dorvetor.app.data.Me
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The parsers' fallbacks that the screens draw with (org.json is Android's, so under Robolectric). */
@RunWith(RobolectricTestRunner::class)
class ParsersTest {
    private fun json(s: String = "{}") = JSONObject(s)

    @Test fun missingFieldsGetTheDefaultsScreensNeed() {
        // BookHero parses coverColor; an empty one would throw.
        assertEquals("#7566E8", Book.from(json()).coverColor)
        val a = Annotation.from(json("""{"para_index": 3}"""))
        assertEquals(Triple(3, 1, "yellow"), Triple(a.paragraphIndex, a.page, a.color))
        // Progress bars divide by the target.
        assertEquals(1, Achievement.from(json()).target)
        val c = Chapter.from(json())
        assertEquals(Triple("not_started", 1, 1), Triple(c.status, c.pageStart, c.pageEnd))
        // The quiz result shows -1 as unanswered, never as option 0.
        assertEquals(-1, AnswerResult.from(json("""{"correct_answer": 0}""")).selected)
        val me = Me.from(json())
        assertEquals(listOf(1, 60, 100), listOf(me.level, me.dailyGoalMinutes, me.xpForNext))
        assertTrue(me.soundOn)
    }

    @Test fun bookChaptersOnlyWhenAskedFor() {
        val o = json("""{"chapters": [{"id": "c1"}, {"id": "c2"}], "next_chapter": {"id": "c1"}}""")
        assertEquals(emptyList<Chapter>(), Book.from(o).chapters)
        assertEquals("c1", Book.from(o).nextChapter?.id)
        assertEquals(listOf("c1", "c2"), Book.from(o, withChapters = true).chapters.map { it.id })
    }

    @Test fun progressClampedAndNeighbourChaptersNullWhenBlank() {
        assertEquals(1f, Me.from(json("""{"progress": 1.4}""")).progress)
        assertEquals(0f, Me.from(json("""{"progress": -0.2}""")).progress)
        val d = ChapterDetail.from(json("""{"prev_chapter_id": null, "next_chapter_id": ""}"""))
        assertNull(d.prevChapterId)
        assertNull(d.nextChapterId)
        assertEquals("c9", ChapterDetail.from(json("""{"next_chapter_id": "c9"}""")).nextChapterId)
    }
}
