/*
 * Seeds one notebook through the API, then opens the full notebooks list from the library tab and
 * checks the seeded entry and its edited-today label. It then creates a second notebook through
 * the dialog, using a padded title and the third colour swatch. After the app closes, the new
 * notebook is found on the backend as the only one without the seeded title, and its stored title
 * and colour are checked.
 */
package com.dorvetor.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dorvetor.app.data.objects
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 12: the notebooks list (from the library's shortcut), and creating one with a title and colour. */
@RunWith(RobolectricTestRunner::class)
class NotebooksTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun listAndCreate() {
        val me = TestBackend.guest("نور")
        // Seeded before launch so the list shows it on first load.
        TestBackend.call("POST", "/api/notebooks", me, JSONObject().put("title", "كشكول الفيزيا").put("color", "#7566E8"))
        TestBackend.launch(me).use {
            rule.openTab("المكتبة")
            rule.waitForText("كشاكيلي")
            rule.scrollToText("الكل")
            rule.onNodeWithText("الكل").performClick()
            rule.waitForText("اكتب بلغتك، وخلي الـAI يساعدك.")
            rule.waitForText("كشكول الفيزيا")
            rule.waitForText("اتعدل النهارده")   // updated_at read as today's date

            rule.onNodeWithContentDescription("كشكول جديد").performClick()
            rule.waitForText("فكرتك فيها إيه؟")
            rule.onNodeWithText("إنشاء").assertIsNotEnabled()   // a blank title can't create
            // The leading and trailing spaces test trimming: the backend check below expects the
            // title without them.
            rule.onNode(hasSetTextAction()).performTextInput("  ملخص الأحياء ")
            // the third swatch; the swatches are the dialog's only clickables without text
            rule.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()) and !hasSetTextAction() and !hasText("", substring = true))[2]
                .performClick()
            rule.onNodeWithText("إنشاء").performClick()
            rule.waitForText("مساعد الكتابة")   // the new notebook opens in the editor
            rule.waitForText("ملخص الأحياء")
        }
        // single fails if the dialog made no notebook or more than one.
        val made = TestBackend.call("GET", "/api/notebooks", me).getJSONArray("notebooks").objects()
            .single { it.getString("title") != "كشكول الفيزيا" }
        assertEquals("ملخص الأحياء", made.getString("title"))
        // The colour the third swatch is expected to store; a change in swatch order breaks this
        // check.
        assertEquals("#71C9A5", made.getString("color"))
    }
}
