package com.dorvetor.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 8: a question to the tutor gets the book's answer with its sources, and a source opens the reader. */
@RunWith(RobolectricTestRunner::class)
class TutorTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun questionGetsAnswerWithSourcesThatOpenTheReader() {
        val token = TestBackend.guest("نور")
        StudyBook.ready(token, "Plant Life")
        TestBackend.launch(token).use {
            rule.openBook("Plant Life")
            rule.scrollClick("اسأل KIVO")
            rule.waitForText("اسألني أي حاجة عن Plant Life", substring = true)
            rule.onNode(hasSetTextAction()).performTextInput("What does chlorophyll absorb?")
            rule.onNodeWithContentDescription("ابعت").performClick()
            rule.waitForText("What does chlorophyll absorb?")
            rule.waitForText("Chlorophyll absorbs light energy", substring = true)
            rule.waitForText("📖 ${StudyBook.CH2} · صفحة 1")
            rule.onNodeWithText("📖 ${StudyBook.CH2} · صفحة 1").performClick()
            rule.waitForText("الشابتر 2 · صفحة 1–1")
        }
    }
}
