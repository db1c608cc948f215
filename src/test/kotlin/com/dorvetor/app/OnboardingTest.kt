/*
 * Launches the app with no session and walks the onboarding flow: the welcome button, picking a
 * companion, then a name, university and daily goal, until home greets the learner by name. After
 * the scenario closes, the token the app stored in Session is used to read the new profile from
 * the backend. The name, character, university and goal are then checked against what was entered.
 */
package com.dorvetor.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dorvetor.app.data.Session
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: the three onboarding steps make a guest learner on the backend and open home. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun threeStepsMakeAGuestAndOpenHome() {
        TestBackend.launch().use {
            rule.waitForText("يلا نبدأ المغامرة")
            rule.onNodeWithText("يلا نبدأ المغامرة").performClick()
            rule.waitForText("اختار صاحبك")
            rule.onNodeWithText("موتشي").performClick()
            rule.waitForText("يلا مع موتشي")
            rule.onNodeWithText("يلا مع موتشي").performClick()
            rule.waitForText("إحنا نناديك إيه؟")
            // Interactions look up their node again on each use, so these handles stay valid as
            // the screen recomposes.
            val start = rule.onNodeWithText("افتح عالم KIVO")
            val fields = rule.onAllNodes(hasSetTextAction())
            // A blank name (spaces only) can't start.
            start.assertIsNotEnabled()
            fields[0].performTextInput("   ")
            start.assertIsNotEnabled()
            // This text is appended after the spaces already typed, and the stored name is checked
            // without any of those spaces.
            fields[0].performTextInput("ليلى ")
            fields[1].performTextInput("عين شمس")
            rule.onNodeWithText("ساعتين").performScrollTo().performClick()
            start.assertIsEnabled().performClick()
            rule.waitForText("أهلاً يا ليلى 👋")
        }
        val token = Session(ApplicationProvider.getApplicationContext()).token
        val me = TestBackend.call("GET", "/api/me", token)
        assertEquals("ليلى", me.getString("name"))
        assertEquals("mochi", me.getString("character"))
        assertEquals("عين شمس", me.getString("university"))
        // The goal option picked above is stored as 120 minutes.
        assertEquals(120, me.getInt("daily_goal_minutes"))
    }
}
