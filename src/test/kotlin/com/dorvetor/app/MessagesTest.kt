package com.dorvetor.app

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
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
        val bookId = upload(token, "كتاب اتمسح")
        TestBackend.launch(token).use {
            rule.waitForText("أهلاً يا نادر 👋")
            val end = System.currentTimeMillis() + 30_000
            while (runCatching { rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("كتاب اتمسح")) }.isFailure) {
                check(System.currentTimeMillis() < end) { "the book is not on home" }
                Thread.sleep(50)
                rule.waitForIdle()
            }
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

    /** Uploads a small text book as the app does (multipart); returns its id. */
    private fun upload(token: String, title: String): String {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "notes.txt", "الخلية هي وحدة بناء الكائن الحي.".toRequestBody("text/plain".toMediaType()))
            .addFormDataPart("subject", "أحياء").addFormDataPart("title", title).build()
        val request = Request.Builder().url(TestBackend.url + "/api/books").header("Authorization", "Bearer $token").post(body).build()
        OkHttpClient().newCall(request).execute().use { return JSONObject(it.body!!.string()).getString("id") }
    }
}
