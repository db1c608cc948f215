/*
 * Creates guests through the API, reads their ids from the leaderboard endpoint, and drives the
 * rank tab. One test follows and unfollows a learner from their row; the other switches scopes and
 * checks that a followed learner stays while a stranger drops out of the friends scope. The
 * backend's friends and weekly boards are read after UI actions to confirm they took effect. Names
 * carry a numeric suffix so they are not confused with other guests on the same backend.
 */
package com.dorvetor.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.dorvetor.app.data.objects
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

/** Job 11: the leaderboard's scopes, and following and unfollowing a learner from it. */
@RunWith(RobolectricTestRunner::class)
class RankTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * JUnit builds a fresh instance for each test, so each test takes its own suffix, kept to at
     * most five digits by the modulo.
     */
    private val n = System.nanoTime() % 100000

    private fun board(token: String, scope: String) =
        TestBackend.call("GET", "/api/leaderboard?scope=$scope", token).getJSONArray("entries").objects()

    private fun openRank() {
        rule.openTab("الترتيب")
        rule.waitForText("الموسم الحالي")
    }

    /** The control matching [what] in the same list row as the learner named [name]. */
    private fun inRowOf(name: String, what: SemanticsMatcher): SemanticsNodeInteraction {
        rule.scrollToText(name)
        // Rows are matched by height: among all nodes matching what, the one whose vertical centre
        // is nearest the name's wins. For example, a name centred at 400 px picks a button at 402
        // over one at 460. If nothing matches, minBy throws.
        val y = rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.center.y
        val node = rule.onAllNodes(what).fetchSemanticsNodes().minBy { abs(it.boundsInRoot.center.y - y) }
        // Matching by semantics id pins the exact node found, where the matcher alone could hit
        // several.
        return rule.onNode(SemanticsMatcher("node ${node.id}") { it.id == node.id })
    }

    @Test fun followAndUnfollowFromTheBoard() {
        val me = TestBackend.guest("أمل")
        TestBackend.guest("بسمة"); TestBackend.guest("تامر")
        val target = "يمنى $n"   // sorts after the others with no XP: in the list, not on the podium
        TestBackend.guest(target)
        val targetId = board(me, "weekly").single { it.getString("name") == target }.getString("user_id")
        TestBackend.launch(me).use {
            openRank()
            inRowOf(target, hasContentDescription("متابعة")).performClick()
            rule.waitForText("بقيتوا أصحاب! 💜")
            rule.waitForText("✓")
            assertTrue(board(me, "friends").any { it.getString("user_id") == targetId })
            assertTrue(board(me, "weekly").single { it.getString("user_id") == targetId }.getBoolean("following"))
            // After following, the row's follow control shows a check mark, and clicking it
            // unfollows.
            inRowOf(target, hasText("✓")).performClick()
            rule.waitForText("شلت المتابعة.")
            assertFalse(board(me, "friends").any { it.getString("user_id") == targetId })
        }
    }

    @Test fun scopesShowTheirLearners() {
        val me = TestBackend.guest("أمل")
        val friend = "صديق $n"
        val stranger = "غريب $n"
        TestBackend.guest(friend); TestBackend.guest(stranger)
        val friendId = board(me, "weekly").single { it.getString("name") == friend }.getString("user_id")
        TestBackend.call("POST", "/api/follow/$friendId", me, JSONObject())
        TestBackend.launch(me).use {
            openRank()
            rule.scrollToText(stranger)
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("صحابك"))
            rule.onNodeWithText("صحابك").performClick()
            rule.onNodeWithText("صحابك").assertIsSelected()
            rule.waitFor("friends drops $stranger") { rule.onAllNodes(hasText(stranger)).fetchSemanticsNodes().isEmpty() }
            rule.waitForText(friend)
            for (scope in listOf("الكل", "الأسبوع")) {
                rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(scope))
                rule.onNodeWithText(scope).performClick()
                rule.onNodeWithText(scope).assertIsSelected()
                rule.scrollToText(stranger)
            }
        }
    }
}
