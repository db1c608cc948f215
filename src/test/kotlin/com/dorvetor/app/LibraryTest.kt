package com.dorvetor.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayInputStream
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 4: a text file picked in the library goes up with a subject, shows processing then ready; a book is deleted. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun uploadPickedFileThenProcessingThenReadyThenDelete() {
        val token = TestBackend.guest("ليلى")
        TestBackend.launch(token).use { scenario ->
            rule.waitForText("أهلاً يا", substring = true)
            rule.onAllNodesWithText("المكتبة").onFirst().performClick()
            rule.waitForText("مكتبتك فاضية", substring = true)
            rule.onNodeWithText("ارفع كتاب جديد").performClick()
            rule.waitForIdle()
            // The system picker answers with a document the test serves through the content resolver.
            val uri = Uri.parse("content://com.example.docs/document/biology.txt")
            scenario.onActivity { a ->
                shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(StudyBook.TEXT.toByteArray()))
                val picker = shadowOf(a).peekNextStartedActivityForResult()
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
                shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            rule.waitForText("ارفع «biology.txt»")
            rule.onAllNodes(hasSetTextAction())[1].performTextInput("أحياء")
            // Holds the backend's book worker so the book is seen while it is processing.
            val hold = CountDownLatch(1)
            val worker = TestBackend.server.javaClass.getDeclaredField("worker").apply { isAccessible = true }
            (worker.get(TestBackend.server) as ExecutorService).submit { hold.await() }
            rule.onNodeWithText("ارفع").performClick()
            rule.waitForText("بنجهّز الشباتر…")
            rule.waitForText("أحياء")
            hold.countDown()
            // The app polls every 3.5 s on the main looper.
            rule.waitFor("ready book") {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
                rule.onAllNodes(hasText(" شابتر · 0%", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
            // The poll ends with its last reload and the ready toast; only then is the list settled.
            rule.waitForText("الشباتر جاهزة! ابدأ المذاكرة 📚")
            val book = TestBackend.call("GET", "/api/books", token).getJSONArray("books").getJSONObject(0)
            assertEquals("biology" to "ready", book.getString("title") to book.getString("status"))
            assertEquals(2, book.getInt("chapters_total"))

            rule.onNodeWithContentDescription("احذف الكتاب").performClick()
            rule.waitForText("تحذف «biology»؟")
            rule.onNodeWithText("احذف").performClick()
            rule.waitForText("مكتبتك فاضية", substring = true)
            assertEquals(0, TestBackend.call("GET", "/api/books", token).getJSONArray("books").length())
        }
    }
}
