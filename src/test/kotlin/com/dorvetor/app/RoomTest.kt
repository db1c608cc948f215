package com.dorvetor.app

import android.graphics.Bitmap
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 10: join a room, the focus timer, leave through the dialog; and the focus rules under it. */
@RunWith(RobolectricTestRunner::class)
class RoomTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun newRoom(): Pair<String, String> {
        val name = "روم التركيز ${System.nanoTime() % 100000}"
        val owner = TestBackend.guest("هادي")
        return name to TestBackend.call("POST", "/api/rooms", owner, JSONObject().put("name", name).put("emoji", "🎧")
            .put("subject", "رياضة").put("goal_minutes", 120)).getString("id")
    }

    private fun state(token: String, id: String) = TestBackend.call("GET", "/api/rooms/$id/state", token)
    private fun focusTotal(token: String) = TestBackend.call("GET", "/api/me", token).getInt("focus_seconds_total")

    /** Opens the room from the rooms tab as a user does; the app joins it. */
    private fun ComposeTestRule.enter(name: String) {
        openTab("الرومات")
        waitForText(name)
        onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name))
        onNodeWithText(name).performClick()
        waitForText("ابدأ ٢٥ دقيقة")
    }

    private fun leave(scenario: ActivityScenario<MainActivity>) {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("مغادرة")
        rule.onNodeWithText("مغادرة").performClick()
    }

    @Test fun joinFocusPauseResetAndLeave() {
        val (name, id) = newRoom()
        val me = TestBackend.guest("ليلى")
        TestBackend.launch(me).use { scenario ->
            rule.enter(name)
            assertEquals(true, state(me, id).getBoolean("is_member"))
            rule.onNodeWithText("ابدأ ٢٥ دقيقة").performClick()
            rule.mainClock.advanceTimeBy(61_500)
            rule.waitForText("01:01")
            rule.onNodeWithText("إيقاف مؤقت").performClick()
            rule.waitForText("جلسة متوقفة")
            // a minute sent while running, the leftover second on stop
            rule.waitFor("focus reaches the backend") { state(me, id).getInt("my_focus_seconds") == 61 }
            rule.mainClock.advanceTimeBy(6_000)   // a poll sent after both reports: an earlier one may answer last
            rule.waitForText("إجمالي تركيزك هنا: 1د")
            rule.onNodeWithText("ابدأ جلسة جديدة").performScrollTo().performClick()
            rule.waitForText("00:00")
            rule.waitForText("ابدأ ٢٥ دقيقة")
            leave(scenario)
            rule.waitForText("ستادي رومز")
            rule.waitFor("the learner leaves") { !state(me, id).getBoolean("is_member") }
        }
        assertEquals(61, focusTotal(me))   // leaving a stopped timer reports nothing again
    }

    @Test fun pauseResumeAndLeaveReportEachSecondOnce() {
        val (name, id) = newRoom()
        val me = TestBackend.guest("سلمى")
        TestBackend.launch(me).use { scenario ->
            rule.enter(name)
            rule.onNodeWithText("ابدأ ٢٥ دقيقة").performClick()
            rule.mainClock.advanceTimeBy(30_500)
            rule.onNodeWithText("إيقاف مؤقت").performClick()
            rule.waitForText("كمّل الجلسة")
            rule.onNodeWithText("كمّل الجلسة").performClick()
            rule.mainClock.advanceTimeBy(45_000)
            rule.waitForText("01:15")
            leave(scenario)   // while running: the unsent 45 s go with it
            rule.waitFor("the learner leaves") { !state(me, id).getBoolean("is_member") }
        }
        rule.waitFor("the focus reaches the backend") { focusTotal(me) >= 75 }
        Thread.sleep(300)
        assertEquals(75, focusTotal(me))
    }

    /** The header card's yellow circle sits on its bottom edge, not on the top one. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun roomCardDrawsItsCirclesOverTheWholeCard() {
        val (name, _) = newRoom()
        TestBackend.launch(TestBackend.guest("نور")).use { scenario ->
            rule.enter(name)
            val emoji = rule.onNodeWithText("🎧").fetchSemanticsNode().boundsInRoot
            val label = rule.onNodeWithText("هدف الروم").fetchSemanticsNode().boundsInRoot
            val last = rule.onNodeWithText("على هدف الروم", substring = true).fetchSemanticsNode().boundsInRoot
            lateinit var image: Bitmap
            scenario.onActivity { image = drawScreen(it) }
            val dp = rule.density.density
            // 15dp inside the card's 18dp padding; yellow over purple raises red and green, lowers blue
            fun yellowness(y: Float) = image.getPixel((label.left + 15 * dp).toInt(), y.toInt()).let { (it shr 16 and 255) + (it shr 8 and 255) - 2 * (it and 255) }
            val top = yellowness(emoji.center.y - 38 * dp)   // 6dp under the card's top edge
            val bottom = yellowness(last.bottom + 12 * dp)   // 6dp above its bottom edge
            assertTrue("top $top, bottom $bottom", bottom > top + 30)
        }
    }
}
