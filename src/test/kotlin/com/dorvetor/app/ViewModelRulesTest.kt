package com.dorvetor.app

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** KivoViewModel's rules: a refused token goes back to onboarding; one login, quiz, submit at a time. */
@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs get() = app.getSharedPreferences("kivo_session", Context.MODE_PRIVATE)

    private fun FakeServer.viewModel(token: String?): KivoViewModel {
        prefs.edit().clear().apply { if (token != null) putString("token", token) }.commit()
        return pointed { KivoViewModel(app) }
    }

    /** Lets the view model's calls finish on the main looper until cond holds. */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test fun refusedTokenMidSessionClearsSessionAndGoesToOnboarding() {
        val refuse = AtomicBoolean(false)
        FakeServer { _, _ -> if (refuse.get()) 401 to """{"detail":"الجلسة انتهت."}""" else 200 to """{"name":"سارة"}""" }.use { s ->
            val vm = s.viewModel("t1")
            until { vm.state.value.me != null }
            refuse.set(true)
            vm.refreshMe()
            until { vm.state.value.needsOnboarding }
            val st = vm.state.value
            assertNull(st.me)
            assertNull(st.error)
            assertNull(st.onboardingError)
            assertTrue(!st.booting)
            assertNull(prefs.getString("token", null))
        }
    }

    @Test fun oneLoginQuizAndSubmitAtATime() {
        FakeServer { _, path ->
            200 to when {
                path == "/api/auth/guest" -> """{"token":"t2","user":{"name":"سارة"}}"""
                path.endsWith("/quiz") -> """{"id":"q1","questions":[{"index":0,"q":"?","options":["a","b"]}]}"""
                else -> "{}"
            }
        }.use { s ->
            val vm = s.viewModel(null)
            vm.loginAsGuest("سارة", "nova", 60, "")
            vm.loginAsGuest("سارة", "nova", 60, "")
            until { vm.state.value.me != null && !vm.state.value.onboardingLoading }
            vm.generateQuiz("c1", "easy")
            vm.generateQuiz("c1", "hard")
            until { vm.state.value.quiz != null && !vm.state.value.quizLoading }
            vm.submitQuiz(mapOf(0 to 1))
            vm.submitQuiz(mapOf(0 to 0))
            until { vm.state.value.quizResult != null && !vm.state.value.quizSubmitting }
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(1, s.hits.count { it == "POST /api/auth/guest" })
            assertEquals(1, s.hits.count { it == "POST /api/chapters/c1/quiz" })
            assertEquals(1, s.hits.count { it == "POST /api/quizzes/q1/submit" })
        }
    }
}
