package com.dorvetor.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 15: a server error and a toast each show in the snackbar, then clear. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun serverErrorShowsItsMessageThenClears() {
        val token = TestBackend.guest("نادر")
        val bookId = StudyBook.upload(token, "كتاب اتمسح").getString("id")
        TestBackend.launch(token).use {
            rule.waitForText("أهلاً يا نادر 👋")
            rule.scrollToText("كتاب اتمسح")
            // The book goes away on the server while home still lists it: opening it answers 404.
            TestBackend.call("DELETE", "/api/books/$bookId", token)
            rule.onNodeWithText("كتاب اتمسح").performClick()
            rule.waitForText("الكتاب ده مش موجود.")
            waitGone("الكتاب ده مش موجود.")
        }
    }

    @Test fun toastShowsThenClears() {
        TestBackend.launch(TestBackend.guest("سلمى")).use {
            rule.waitForText("أهلاً يا سلمى 👋")
            rule.onNodeWithText("البروفايل").performClick()
            rule.waitForText("غيّر الشخصية")
            rule.onNodeWithText("غيّر الشخصية").performScrollTo().performClick()
            rule.waitForText("موتشي")
            rule.onNodeWithText("موتشي").performClick()
            rule.waitForText("البروفايل اتحدّث.")
            waitGone("البروفايل اتحدّث.")
        }
    }

    /** Moves the test clock on (the snackbar's own timer runs on it) until the text is gone. */
    private fun waitGone(text: String) {
        repeat(20) {
            if (rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()) return
            rule.mainClock.advanceTimeBy(1_000)
            rule.waitForIdle()
        }
        error("\"$text\" never cleared")
    }
}
