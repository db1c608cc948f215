/*
 * Prepares a ready book through StudyBook and opens its first chapter from the book screen,
 * returning the chapter id for backend reads. One test scrolls through the chapter, waits for the
 * backend to mark it studying, then highlights the first paragraph with the second pen and a note.
 * The other gets the activity's KivoViewModel and calls saveAnnotation directly, saving out of
 * paragraph order and checking the state after each save.
 */
package com.dorvetor.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 6: a chapter opens with its paragraphs and is marked read; a paragraph is highlighted with a note. */
@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    @get:Rule val rule = createEmptyComposeRule()

    /** The sheet's pen chips: clickable, with no text, description or role. */
    private val pen = SemanticsMatcher("pen") {
        it.config.contains(SemanticsActions.OnClick) && SemanticsProperties.Text !in it.config &&
            SemanticsProperties.ContentDescription !in it.config && SemanticsProperties.Role !in it.config
    }

    private fun chapter(token: String, id: String): JSONObject = TestBackend.call("GET", "/api/chapters/$id", token)

    /**
     * Opens the book through the UI, so it must run inside a launched scenario.
     */
    private fun openFirstChapter(token: String, title: String): String {
        val id = StudyBook.ready(token, title).getJSONArray("chapters").getJSONObject(0).getString("id")
        rule.openBook(title)
        rule.onAllNodesWithText(StudyBook.CH1).onFirst().performClick()
        rule.waitForText("الشابتر 1 · صفحة 1–1")
        return id
    }

    @Test fun chapterIsReadAndAParagraphHighlightedWithANote() {
        val token = TestBackend.guest("هالة")
        TestBackend.launch(token).use {
            val id = openFirstChapter(token, "Cells")
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Mitochondria produce energy", substring = true))
            // Scrolling to the chapter's text is what is expected to mark it read; the backend
            // status is polled because that update arrives asynchronously.
            rule.waitFor("chapter marked read") { chapter(token, id).getJSONObject("chapter").getString("status") == "studying" }

            rule.scrollClick(StudyBook.PARA1, substring = true)
            rule.waitForText("علّم أو اكتب نوت")
            rule.onAllNodes(pen)[1].performClick()   // yellow, mint, coral, purple, blue
            rule.onNode(hasSetTextAction()).performTextInput("membrane protects")
            rule.onNodeWithText("احفظ العلامة").performClick()
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("علاماتك (1)"))
            val a = chapter(token, id).getJSONArray("annotations").getJSONObject(0)
            // Paragraph index 0 is the paragraph clicked through PARA1 above.
            assertEquals(listOf(0, "mint", "membrane protects"), listOf(a.getInt("para_index"), a.getString("color"), a.getString("note")))
            assertEquals(1, a.getInt("page"))
        }
    }

    /** saveAnnotation keeps one annotation per paragraph, the newest, in paragraph order. */
    @Test fun savedAnnotationReplacesItsParagraphsAndStaysSorted() {
        val token = TestBackend.guest("عمر")
        TestBackend.launch(token).use { scenario ->
            val id = openFirstChapter(token, "Cells2")
            // ViewModelProvider on the activity returns the same KivoViewModel instance the screen
            // uses, so calls on it show up in the UI.
            lateinit var vm: KivoViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[KivoViewModel::class.java] }
            val bookId = vm.state.value.chapter!!.book.id
            // Saves to page 1 with a quote built from the index, then waits for the note to appear
            // in the state before checking order, so each save starts from settled state.
            fun save(para: Int, note: String, paras: List<Int>) {
                vm.saveAnnotation(bookId, id, 1, para, "blue", "q$para", note)
                rule.waitFor("annotation $note") { vm.state.value.chapter!!.annotations.any { it.note == note } }
                assertEquals(paras, vm.state.value.chapter!!.annotations.map { it.paragraphIndex })
            }
            // Saving paragraph 1 before 0 checks the sort; saving paragraph 1 again checks
            // replacement, leaving two annotations, not three.
            save(1, "second", listOf(1))
            save(0, "first", listOf(0, 1))
            save(1, "second again", listOf(0, 1))
            assertEquals(listOf(0 to "first", 1 to "second again"),
                vm.state.value.chapter!!.annotations.map { it.paragraphIndex to it.note })
            // The on-screen count agrees with the two annotations kept.
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("علاماتك (2)"))
        }
    }
}
