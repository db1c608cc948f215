package com.dorvetor.app

import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.StubBackend
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The backend replacement, started once per test class loader, with the app pointed at it. */
object TestBackend {
    val server: StubBackend = StubBackend.start(0)
    val url = "http://127.0.0.1:${server.port()}"
    private val http = OkHttpClient()

    init { System.setProperty("app.api.url", url) }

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

    /** Launches MainActivity, signed in with token when given (as a saved session). */
    fun launch(token: String? = null): ActivityScenario<MainActivity> {
        url.length // make sure the backend and the setting are up before the app starts
        if (token != null) {
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("kivo_session", Context.MODE_PRIVATE)
                .edit().putString("token", token).putString("name", "سارة").putString("character", "nova").commit()
        }
        return ActivityScenario.launch(MainActivity::class.java)
    }
}
