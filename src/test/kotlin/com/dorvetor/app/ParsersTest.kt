/*
 * Feeds hand-built JSON straight into the model parsers to check the chapter list, progress
 * clamping and blank neighbour chapter ids.
 */
package com.dorvetor.app

import com.dorvetor.app.data.Book
import com.dorvetor.app.data.Chapter
import com.dorvetor.app.data.ChapterDetail
import com.dorvetor.app.data.Me
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The parsers' fallbacks that the screens draw with (org.json is Android's, so under Robolectric). */
@RunWith(RobolectricTestRunner::class)
class ParsersTest {
    private fun json(s: String) = JSONObject(s)

    @Test fun bookChaptersOnlyWhenAskedFor() {
        val o = json("""{"chapters": [{"id": "c1"}, {"id": "c2"}], "next_chapter": {"id": "c1"}}""")
        // Without withChapters the list stays empty even though the JSON has chapters, while
        // next_chapter is still read.
        assertEquals(emptyList<Chapter>(), Book.from(o).chapters)
        assertEquals("c1", Book.from(o).nextChapter?.id)
        assertEquals(listOf("c1", "c2"), Book.from(o, withChapters = true).chapters.map { it.id })
    }

    @Test fun progressClampedAndNeighbourChaptersNullWhenBlank() {
        assertEquals(1f, Me.from(json("""{"progress": 1.4}""")).progress)
        assertEquals(0f, Me.from(json("""{"progress": -0.2}""")).progress)
        // Both a JSON null and an empty string become null, while a set id, as in the next check,
        // passes through unchanged.
        val d = ChapterDetail.from(json("""{"prev_chapter_id": null, "next_chapter_id": ""}"""))
        assertNull(d.prevChapterId)
        assertNull(d.nextChapterId)
        assertEquals("c9", ChapterDetail.from(json("""{"next_chapter_id": "c9"}""")).nextChapterId)
    }
}
