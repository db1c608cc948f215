/*
 * Checks the rooms tab end to end on a 360 by 800 dp screen, against the test backend. One guest
 * makes a room and marks itself studying through direct backend calls. A second guest then opens
 * the app and should see a live student and that room. That guest creates a room through the
 * create sheet, the room screen should open, and the backend's room list must hold each field the
 * sheet set.
 */
package com.dorvetor.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import com.dorvetor.app.data.objects
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Job 9: the rooms list with live students; a created room opens and the backend lists it. On a
 * phone-sized screen: the create sheet doesn't scroll, and on Robolectric's default 470dp its button
 * gets no height.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class RoomsTest {
    /**
     * The rule launches no activity; TestBackend.launch starts it, and the rule only finds and
     * drives its nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun listShowsLiveStudentsAndACreatedRoomOpens() {
        val other = TestBackend.guest("رامي")
        val theirs = "روم رامي ${System.nanoTime() % 100000}"
        val theirId = TestBackend.call("POST", "/api/rooms", other, JSONObject().put("name", theirs)
            .put("subject", "فيزيا").put("goal_minutes", 60)).getString("id")
        // Putting this guest in the studying state is what lets the live count asserted next reach
        // at least one.
        TestBackend.call("POST", "/api/rooms/$theirId/focus", other, JSONObject().put("seconds", 0).put("state", "studying"))
        val me = TestBackend.guest("منى")
        val live = TestBackend.call("GET", "/api/rooms", me).getInt("live_students")
        assertTrue(live >= 1)
        val mine = "ليلة المراجعة ${System.nanoTime() % 100000}"
        TestBackend.launch(me).use {
            rule.openTab("الرومات")
            // The header must repeat the count read just before launch, so a student joining or
            // leaving in between would break the wait.
            rule.waitForText("$live طالب بيذاكروا")
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(theirs, substring = true))

            rule.onNodeWithContentDescription("اعمل روم").performClick()
            rule.waitForText("اعمل ستادي روم")
            rule.onNodeWithText("افتح الروم").assertIsNotEnabled()   // a blank name can't create
            rule.onAllNodes(hasSetTextAction())[0].performTextInput(mine)
            rule.onAllNodes(hasSetTextAction())[1].performTextInput("مراجعة كيمياء")
            rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Text, listOf(AnnotatedString("🧪")))).performClick()
            // This choice is where the goal of 120 minutes checked below comes from.
            rule.onNodeWithText("ساعتين").performClick()
            rule.onNodeWithText("افتح الروم").performClick()
            rule.waitForText("🧪 $mine")   // the room screen's title
        }
        // single fails on zero or several matches, which is why the room name carries the nanoTime
        // suffix.
        val room = TestBackend.call("GET", "/api/rooms", me).getJSONArray("rooms").objects().single { it.getString("name") == mine }
        assertEquals("🧪", room.getString("emoji"))
        assertEquals("مراجعة كيمياء", room.getString("subject"))
        assertEquals(120, room.getInt("goal_minutes"))
        assertTrue(room.getBoolean("is_member"))
    }
}
