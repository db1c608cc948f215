/*
 * Checks that KivoViewModel ignores a repeated guest login, quiz generation or quiz submission
 * while the first such call is still running. A FakeServer answers with fixed bodies and delays
 * each POST. Each action is called twice back to back, and the server's recorded hits must then
 * hold each POST exactly once.
 */
package com.dorvetor.app

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dorvetor.app.data.Session
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** KivoViewModel's rules: one login, quiz, submit at a time. */
@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** A signed-out view model on this server. */
    private fun FakeServer.viewModel(): KivoViewModel {
        // A cleared session makes the view model start signed out, so the login below is a real
        // first login.
        Session(app).clear()
        return pointed { KivoViewModel(app) }
    }

    /** Lets the view model's calls finish on the main looper until cond holds. */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            // Idling the main looper runs the work posted there, where the view model's answers
            // update its state.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test fun oneLoginQuizAndSubmitAtATime() {
        FakeServer { method, path ->
            // A slow answer, so that each repeat call comes while the first one is still running.
            if (method == "POST") Thread.sleep(200)
            200 to when {
                path == "/api/auth/guest" -> """{"token":"t2","user":{"name":"سارة"}}"""
                path.endsWith("/quiz") -> """{"id":"q1","questions":[{"index":0,"q":"?","options":["a","b"]}]}"""
                else -> "{}"
            }
        }.use { s ->
            val vm = s.viewModel()
            vm.loginAsGuest("سارة", "nova", 60, "")
            vm.loginAsGuest("سارة", "nova", 60, "")
            until { vm.state.value.me != null && !vm.state.value.onboardingLoading }
            vm.generateQuiz("c1", "easy")
            // The second call uses another difficulty, so it must be refused because a call is in
            // flight, not because its arguments repeat.
            vm.generateQuiz("c1", "hard")
            until { vm.state.value.quiz != null && !vm.state.value.quizLoading }
            vm.submitQuiz(mapOf(0 to 1))
            vm.submitQuiz(mapOf(0 to 0))
            until { vm.state.value.quizResult != null && !vm.state.value.quizSubmitting }
            // The extra wait lets any second call that got through reach the server before the
            // hits are counted.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(1, s.hits.count { it == "POST /api/auth/guest" })
            assertEquals(1, s.hits.count { it == "POST /api/chapters/c1/quiz" })
            assertEquals(1, s.hits.count { it == "POST /api/quizzes/q1/submit" })
        }
    }
}
