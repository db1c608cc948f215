package com.dorvetor.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BootTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun savedSessionOpensHome() {
        TestBackend.launch(TestBackend.guest("منى"))
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("أهلاً يا منى", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun refusedTokenGoesBackToOnboarding() {
        TestBackend.launch("not-a-token")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("يلا نبدأ المغامرة")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("يلا نبدأ المغامرة").assertExists()
    }
}
