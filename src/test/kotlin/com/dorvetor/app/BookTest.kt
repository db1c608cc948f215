/*
 * Seeds TestBackend with a guest and a ready book, marks the book's first chapter read through the
 * API, then launches the app as that guest. The test checks each chapter's page range, mastery and
 * status on the book screen, and that the tutor button opens the tutor on the whole book.
 */
package com.dorvetor.app

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 5: a ready book lists its chapters with their status; its tutor button opens the tutor on it. */
@RunWith(RobolectricTestRunner::class)
class BookTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun chaptersWithStatusAndTutorOnTheBook() {
        val token = TestBackend.guest("كريم")
        val book = StudyBook.ready(token, "Biology Basics")
        val first = book.getJSONArray("chapters").getJSONObject(0).getString("id")
        // Marking only the first chapter is what gives it the "بتذاكر" status while the second
        // chapter keeps "لسه".
        TestBackend.call("POST", "/api/chapters/$first/mark-read", token, JSONObject())
        TestBackend.launch(token).use {
            rule.openBook("Biology Basics")
            rule.waitForText("صفحات 1–1 · 0% إتقان", substring = true)
            rule.onNodeWithText("بتذاكر").assertExists()
            // The second chapter may sit below the fold, so the scrollable list is scrolled to it
            // before its status is checked.
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(StudyBook.CH2))
            rule.onNodeWithText("لسه").assertExists()
            rule.scrollClick("اسأل KIVO")
            // The prompt names the book rather than a chapter, which shows the tutor opened with
            // no chapter chosen.
            rule.waitForText("اسألني أي حاجة عن Biology Basics، بالكتابة أو بصوتك.")
        }
    }
}
