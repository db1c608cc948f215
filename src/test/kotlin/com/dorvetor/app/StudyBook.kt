package com.dorvetor.app

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** A small two-chapter text book, uploaded on the backend as a learner does, for the book, reader, quiz and tutor tests. */
internal object StudyBook {
    const val CH1 = "Cells and Energy"
    const val CH2 = "Photosynthesis"
    /** Only in the first paragraph, not in the chapter summary (its first two sentences). */
    const val PARA1 = "The nucleus stores the genetic material of the cell."
    val TEXT = """
        $CH1

        The cell is the basic unit of life. Every cell has a membrane that protects the cytoplasm. $PARA1

        Mitochondria produce energy for the cell through respiration. Respiration uses oxygen and glucose to release energy.

        $CH2

        Plants capture sunlight through chlorophyll inside chloroplasts. Photosynthesis turns carbon dioxide and water into glucose and oxygen.

        Chlorophyll absorbs light energy and gives leaves their green colour. Chloroplasts are found in the leaves of plants.
    """.trimIndent()

    /** POST /api/books as multipart; answers the new book (processing). */
    fun upload(token: String, title: String, text: String = TEXT): JSONObject {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "$title.txt", text.toByteArray().toRequestBody("text/plain".toMediaType()))
            .addFormDataPart("subject", "أحياء").addFormDataPart("title", title).build()
        val req = Request.Builder().url(TestBackend.url + "/api/books").header("Authorization", "Bearer $token").post(body).build()
        OkHttpClient().newCall(req).execute().use { r ->
            val t = r.body!!.string()
            check(r.isSuccessful) { "${r.code} $t" }
            return JSONObject(t)
        }
    }

    /** Uploads and waits until the backend has split it; answers the book with its chapters. */
    fun ready(token: String, title: String): JSONObject {
        val id = upload(token, title).getString("id")
        repeat(300) {
            val b = TestBackend.call("GET", "/api/books/$id", token)
            if (b.getString("status") == "ready") return b
            Thread.sleep(50)
        }
        error("book $title never got ready")
    }
}

/** From home: the library tab, then the book with this title; waits for its first chapter row. */
internal fun ComposeTestRule.openBook(title: String) {
    waitForText("أهلاً يا", substring = true)
    onAllNodesWithText("المكتبة").onFirst().performClick()
    waitForText(title)
    onAllNodesWithText(title).onFirst().performClick()
    waitForText("ابدأ الشابتر")
    onNode(hasScrollToNodeAction()).performScrollToNode(hasText(StudyBook.CH1))
}

/** Scrolls the screen's list to the node with this text and clicks it. */
internal fun ComposeTestRule.scrollClick(text: String, substring: Boolean = false) {
    onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring))
    onAllNodesWithText(text, substring).onFirst().performClick()
}

/** Waits for the bottom bar's tab with this label and opens it. */
internal fun ComposeTestRule.openTab(label: String) {
    waitForText(label)
    onNode(hasText(label) and isSelectable()).performClick()
}

/** Waits until the screen's list can scroll to a node with this text, and scrolls there. */
internal fun ComposeTestRule.scrollToText(text: String) = waitFor("\"$text\" in the list") {
    runCatching { onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess
}

/** Waits until cond holds, idling the app between looks (as waitForText does). */
internal fun ComposeTestRule.waitFor(what: String, timeoutMs: Long = 30_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "$what did not happen in $timeoutMs ms" }
        Thread.sleep(50)
        waitForIdle()
    }
}
