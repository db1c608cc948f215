/*
 * Starts from a guest with a 60-minute goal. Through the profile tab it raises the goal, turns
 * reduce-motion on and logs out, checking the backend after each change. Each change shows the
 * same profile snackbar, which is let run out before a lower control in the list is reached. After
 * the scenario closes, the stored Session token must be gone.
 */
package com.dorvetor.app

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.dorvetor.app.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 14: the profile tab changes the daily goal and reduce-motion on the backend, and logs out. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun profileChangesSettingsAndLogsOut() {
        val token = TestBackend.guest("كريم", goal = 60)
        TestBackend.launch(token).use {
            rule.waitForText("أهلاً يا كريم 👋")
            rule.onNodeWithText("البروفايل").performClick()
            rule.waitForText("هدف 60 د")
            rule.onNodeWithText("هدف 60 د").performScrollTo().performClick()
            rule.waitForText("هدفك اليومي")
            rule.onNodeWithText("ساعتين").performClick()
            rule.onNodeWithText("حفظ").performClick()
            rule.waitForText("هدف 120 د")
            // Read once, straight after the label changes, without polling, so it relies on the
            // save having landed before the screen shows the new goal.
            assertEquals(120, TestBackend.call("GET", "/api/me", token).getInt("daily_goal_minutes"))
            letToastPass()

            val list = rule.onNode(hasScrollToNodeAction())
            list.performScrollToNode(hasText("قلّل الحركة"))
            // Index 1 is the second toggleable node on screen, taken here to be reduce-motion;
            // another toggle above it would shift the index.
            rule.onAllNodes(isToggleable())[1].performClick()
            rule.waitFor("the backend takes the change") { TestBackend.call("GET", "/api/me", token).getBoolean("reduce_motion") }
            letToastPass()

            list.performScrollToNode(hasText("تسجيل الخروج"))
            rule.onNodeWithText("تسجيل الخروج").performClick()
            rule.waitForText("يلا نبدأ المغامرة")
        }
        assertNull(Session(ApplicationProvider.getApplicationContext()).token)
    }

    /** The snackbar covers the list's bottom until its timer, on the test clock, runs out. */
    private fun letToastPass() {
        rule.waitForText("البروفايل اتحدّث.")
        // Six seconds of test clock is taken to outlast the snackbar's display time.
        rule.mainClock.advanceTimeBy(6_000)
        rule.waitForIdle()
    }
}
