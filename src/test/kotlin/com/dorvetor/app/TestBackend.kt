package com.dorvetor.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.StubBackend
import com.dorvetor.app.data.Session
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The backend replacement, started once per test class loader (each Robolectric sandbox has its own). */
object TestBackend {
    val server: StubBackend = StubBackend.start(0)
    val url = "http://127.0.0.1:${server.port()}"
    private val http = OkHttpClient()

    /** Calls the backend as the app would; returns the answer, or throws on an error status. */
    fun call(method: String, path: String, token: String? = null, body: JSONObject? = null): JSONObject {
        val b = Request.Builder().url(url + path)
        token?.let { b.header("Authorization", "Bearer $it") }
        b.method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
        http.newCall(b.build()).execute().use { r ->
            val text = r.body!!.string()
            check(r.isSuccessful) { "${r.code} $text" }
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    /** A new guest learner; returns its token. */
    fun guest(name: String = "سارة", character: String = "nova", goal: Int = 60): String =
        call("POST", "/api/auth/guest", body = JSONObject().put("name", name).put("character", character)
            .put("daily_goal_minutes", goal).put("university", "القاهرة")).getString("token")

    /** Launches MainActivity, signed in with token when given (as a saved session). Close it after. */
    fun launch(token: String? = null): ActivityScenario<MainActivity> {
        // lifecycle keeps the first test's Application in a static factory; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        System.setProperty("app.api.url", url)   // this sandbox's backend: the property is the whole JVM's
        if (token != null) {
            Session(ApplicationProvider.getApplicationContext()).saveAuth(token, "سارة", "nova")
        }
        return ActivityScenario.launch(MainActivity::class.java)
    }
}

/**
 * Waits until a node with this text shows. Between looks it idles the app, so that answers from
 * the backend (on OkHttp's threads) reach the main thread; the first calls in a sandbox are slow.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 30_000) {
    val end = System.currentTimeMillis() + timeoutMs
    while (onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty()) {
        check(System.currentTimeMillis() < end) {
            "\"$text\" did not show in $timeoutMs ms:\n" + onRoot(useUnmergedTree = true).printToString()
        }
        Thread.sleep(50)
        waitForIdle()
    }
}
