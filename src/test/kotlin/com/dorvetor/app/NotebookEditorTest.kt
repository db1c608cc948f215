/*
 * Drives the notebook editor against the test backend. A notebook is created and its expected
 * summary fetched over the API before launch. The UI then edits the title and body, asks for a
 * summary, replaces the body with it and deletes the notebook. Each step is checked by reading the
 * notebook back from the backend.
 */
package com.dorvetor.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dorvetor.app.data.objects
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 13: the notebook editor: auto-saved edits, an AI action on the content, delete. */
@RunWith(RobolectricTestRunner::class)
class NotebookEditorTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun editAutoSavesSummarizeAndDelete() {
        val me = TestBackend.guest("يوسف")
        val id = TestBackend.call("POST", "/api/notebooks", me, JSONObject().put("title", "مسودة").put("color", "#6FA8FF")).getString("id")
        // A lambda, so each poll below refetches the notebook instead of reusing one response.
        val notebook = { TestBackend.call("GET", "/api/notebooks/$id", me) }
        val text = "الضوء بيمشي في خطوط مستقيمة. الانعكاس بيحصل على المراية. الانكسار بيحصل في المية. العدسات بتجمع الضوء."
        // The summary is requested directly first so the test knows the exact text the editor's
        // replace must save; the later check assumes the backend answers the same text for the
        // same request.
        val summary = TestBackend.call("POST", "/api/ai/notes", me, JSONObject().put("text", text).put("action", "summarize")).getString("text")
        TestBackend.launch(me).use {
            rule.openTab("المكتبة")
            rule.waitForText("كشاكيلي")
            rule.scrollToText("مسودة")
            rule.onNodeWithText("مسودة").performClick()
            rule.waitForText("مساعد الكتابة")

            // The first text field is the title and the second the body; the title is cleared
            // first because the notebook already has one.
            val title = rule.onAllNodes(hasSetTextAction())[0]
            title.performTextClearance(); title.performTextInput("ملخص الضوء")
            rule.onAllNodes(hasSetTextAction())[1].performTextInput(text)
            // Moves the paused test clock on 2 s so a timed save can fire; the save reaches the
            // backend asynchronously, hence the polling wait.
            rule.mainClock.advanceTimeBy(2_000)
            rule.waitFor("the edits are auto-saved") { notebook().let { it.getString("title") == "ملخص الضوء" && it.getString("content") == text } }

            rule.onNodeWithText("لخّص").performClick()
            rule.waitForText("نتيجة الذكاء الاصطناعي")
            rule.onNodeWithText("استبدال").performClick()
            // The replaced content is checked only after another 2 s of test clock, as with the
            // typed edits.
            rule.mainClock.advanceTimeBy(2_000)
            rule.waitFor("the summary replaces the content") { notebook().getString("content") == summary }

            rule.onNodeWithContentDescription("حذف").performClick()
            rule.waitForText("حذف الكشكول؟")
            rule.onNodeWithText("حذف").performClick()
            // Polls the list until the id is absent, since the deletion reaches the backend after
            // the confirm click returns.
            rule.waitFor("the notebook is deleted") {
                TestBackend.call("GET", "/api/notebooks", me).getJSONArray("notebooks").objects().none { it.getString("id") == id }
            }
            rule.waitForText("كشاكيلي")   // back where it was opened from
        }
    }
}
