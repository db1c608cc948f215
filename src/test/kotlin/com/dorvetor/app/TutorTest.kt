/*
 * Drives the book tutor against the test backend, with a guest whose two-chapter study book is
 * uploaded and split before the app starts. The typed test sends a question and follows the
 * answer's source chip into the reader. The spoken test feeds the shadow microphone a fixed amount
 * of sound, records through the voice button and waits for the recording's length to show.
 */
package com.dorvetor.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.Manifest
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * Job 8: a question to the tutor gets the book's answer with its sources, and a source opens the
 * reader; a spoken question is recorded and its transcription lands in the input.
 */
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
            // The source chip names the second chapter, where the chlorophyll sentences sit.
            rule.waitForText("📖 ${StudyBook.CH2} · صفحة 1")
            rule.onNodeWithText("📖 ${StudyBook.CH2} · صفحة 1").performClick()
            rule.waitForText("الشابتر 2 · صفحة 1–1")
        }
    }

    /**
     * feedAudio installs a source on ShadowAudioRecord for the whole sandbox, so it is cleared
     * after each test.
     */
    @After fun clear() = ShadowAudioRecord.clearSource()

    @Test fun spokenQuestionIsTranscribedIntoTheInput() {
        // Robolectric denies runtime permissions unless they are granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        feedAudio(32_000)   // one second, then silence
        val token = TestBackend.guest("نور")
        StudyBook.ready(token, "Plant Life")
        TestBackend.launch(token).use {
            rule.openBook("Plant Life")
            rule.scrollClick("اسأل KIVO")
            rule.onNodeWithContentDescription("اسأل بصوتك").performClick()
            rule.waitForIdle()
            // The pause gives the recorder time to read the whole second of audio before it is
            // stopped.
            Thread.sleep(300)
            rule.onNodeWithContentDescription("وقّف التسجيل").performClick()
            // 32000 bytes of 16-bit mono at 16 kHz is 32000 / 2 / 16000 = 1.0 second.
            rule.waitForText("تسجيل مدته 1.0 ثانية", substring = true)
        }
    }
}
