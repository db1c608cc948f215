package com.dorvetor.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.dorvetor.app.data.Session
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 2: a saved session opens home; a refused token goes back to onboarding. */
@RunWith(RobolectricTestRunner::class)
class BootTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun savedSessionOpensHome() {
        TestBackend.launch(TestBackend.guest("منى")).use { rule.waitForText("أهلاً يا منى", substring = true) }
    }

    @Test fun refusedTokenGoesBackToOnboarding() {
        TestBackend.launch("not-a-token").use { rule.waitForText("يلا نبدأ المغامرة") }
        assertNull(Session(ApplicationProvider.getApplicationContext()).token)   // the session is cleared
    }
}
