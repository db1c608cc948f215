/*
 * Prepares a ready book through StudyBook, opens its quiz, picks a difficulty and answers every
 * question, however many there are, before submitting. The result screen's total is matched
 * against the number of questions answered. The backend is then read to check that one quiz was
 * counted and that the XP shown equals what the book earned.
 */
package com.dorvetor.app

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 7: intro, a difficulty, the generated quiz answered question by question, submitted → the result. */
@RunWith(RobolectricTestRunner::class)
class QuizTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * A function, not a value, so each call finds the scrolling list on the current screen.
     */
    private fun list() = rule.onNode(hasScrollToNodeAction())

    @Test fun answerEachQuestionThenSubmitForScoreAndXp() {
        val token = TestBackend.guest("يوسف")
        val bookId = StudyBook.ready(token, "Quiz Book").getString("id")
        TestBackend.launch(token).use {
            rule.openBook("Quiz Book")
            rule.scrollClick("امتحن")
            rule.waitForText("جاهز للتحدي؟")
            rule.waitForText(StudyBook.CH1)
            rule.scrollClick("سهل")
            rule.scrollClick("ابدأ الامتحان")
            rule.waitForText("سؤال 1 من", substring = true)
            var asked = 0
            while (true) {
                asked++
                rule.waitForText("سؤال $asked من", substring = true)
                // The first option is always picked; the score is never checked, only that
                // feedback of either kind shows.
                rule.scrollClick("أ")
                rule.scrollClick("أكّد الإجابة")
                rule.waitForIdle()
                // Scrolls to the feedback, then to whichever forward control exists; the submit
                // button ends the loop, so the count in asked equals the quiz length.
                list().performScrollToNode(hasText("إجابة صح! ✨") or hasText("الإجابة الصح:", substring = true))
                list().performScrollToNode(hasText("سلّم الامتحان") or hasText("السؤال الجاي"))
                if (rule.onAllNodesWithText("سلّم الامتحان").fetchSemanticsNodes().isNotEmpty()) break
                rule.scrollClick("السؤال الجاي")
            }
            rule.scrollClick("سلّم الامتحان")
            rule.waitForText("/$asked · ", substring = true)   // score/total · percent
            list().performScrollToNode(hasText("الإجابات الصح"))
            val me = TestBackend.call("GET", "/api/me", token)
            assertEquals(1, me.getJSONObject("stats").getInt("quizzes"))
            // the XP that this one quiz earned on the book
            rule.onNodeWithText("+" + TestBackend.call("GET", "/api/books/$bookId", token).getInt("xp_earned")).assertExists()
        }
    }
}
