package com.dorvetor.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 3: home greets the learner with today's goal and leads into the library and a room. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun homeShowsGoalAndOpensLibraryAndRoom() {
        val host = TestBackend.guest("رامي")
        TestBackend.call("POST", "/api/rooms", host, JSONObject().put("name", "روم الكيمياء").put("emoji", "🧪")
            .put("subject", "كيمياء").put("goal_minutes", 45))
        TestBackend.launch(TestBackend.guest("هدى", goal = 90)).use {
            rule.waitForText("أهلاً يا هدى 👋")
            rule.waitForText("0 / 90 دقيقة")
            open("ابدأ أول كتاب")
            rule.waitForText("مكتبتي")
            rule.onNodeWithText("الرئيسية").performClick()
            open("روم الكيمياء")
            rule.waitForText("🧪 روم الكيمياء")
        }
    }

    /** Scrolls home's list to the item with this text once it is there, and taps it. */
    private fun open(text: String) {
        rule.scrollToText(text)
        rule.onNodeWithText(text).performClick()
    }
}
