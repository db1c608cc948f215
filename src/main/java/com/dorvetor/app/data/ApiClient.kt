/*
 * Wraps an OkHttp client to call a JSON backend. Each public method builds a request through
 * requestBuilder, which joins the base URL and path and adds a bearer token when the session has
 * one. It then hands the request to execute, which runs the blocking call on the IO dispatcher and
 * passes the response to parse. parse turns a failed response into ApiException, with the server's
 * "detail" or a per-status message, and otherwise returns the body as a JSONObject. Endpoint
 * helpers differ only in body shape: JSON via post or patch, multipart forms for uploads, or raw
 * octet-stream bytes.
 */
package com.dorvetor.app.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/** Thin OkHttp wrapper for the backend API. Suspend calls run on IO. */
class ApiClient(private val session: Session) {

    /** The backend's address; the system property "app.api.url" points runs and tests elsewhere. */
    private val baseUrl = System.getProperty("app.api.url", "https://api.backend.example/").trimEnd('/')

    /**
     * The 200-second call timeout bounds the whole call, so it applies before the separate
     * connect, write and read limits (25+90+180 seconds) can add up.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .callTimeout(200, TimeUnit.SECONDS)
        .build()

    private fun requestBuilder(path: String): Request.Builder {
        val builder = Request.Builder().url(baseUrl + path)
        // The token is read each time a request is built, so a session change affects the next
        // call; a null token sends no Authorization header.
        session.token?.let { builder.header("Authorization", "Bearer $it") }
        return builder
    }

    private fun parse(response: Response): JSONObject {
        // The body is read fully once; a missing body becomes empty text, which both branches
        // below handle.
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            // runCatching lets a non-JSON error body, such as an HTML page, fall back to the
            // status messages; a blank detail falls back too.
            val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                ?.takeIf { it.isNotBlank() }
            // For example, a 503 without detail gets the 500..599 message, and a 418 gets the
            // generic message with the code inserted.
            val msg = detail ?: when (response.code) {
                401 -> "الجلسة انتهت. سجّل من جديد."
                404 -> "مش لاقي الحاجة دي."
                429 -> "وصلت لحد الاستخدام دلوقتي. جرّب بعد شوية."
                in 500..599 -> "السيرفر مش متاح دلوقتي. جرّب تاني."
                else -> "حصلت مشكلة (${response.code})."
            }
            throw ApiException(response.code, msg)
        }
        // A successful empty body, as a 204 reply might have, yields an empty object instead of a
        // parse error.
        if (text.isBlank()) return JSONObject()
        // JSONObject accepts only a top-level object, so a successful reply that is a JSON array
        // or plain text also ends up here as ApiException carrying the success code.
        return runCatching { JSONObject(text) }.getOrElse {
            throw ApiException(response.code, "رد غير متوقع من السيرفر.")
        }
    }

    private suspend fun execute(builder: Request.Builder): JSONObject = withContext(Dispatchers.IO) {
        // use closes the response even when parse throws.
        client.newCall(builder.build()).execute().use { parse(it) }
    }

    // --- core verbs -----------------------------------------------------

    suspend fun get(path: String): JSONObject = execute(requestBuilder(path).get())

    /**
     * With the default body the request sends "{}".
     */
    suspend fun post(path: String, body: JSONObject = JSONObject()): JSONObject =
        execute(requestBuilder(path).post(body.toString().toRequestBody(jsonType)))

    suspend fun patch(path: String, body: JSONObject): JSONObject =
        execute(requestBuilder(path).patch(body.toString().toRequestBody(jsonType)))

    suspend fun delete(path: String): JSONObject = execute(requestBuilder(path).delete())

    // --- auth -----------------------------------------------------------

    suspend fun createGuest(
        name: String,
        character: String,
        dailyGoalMinutes: Int,
        university: String
    ): JSONObject = post(
        "/api/auth/guest",
        JSONObject()
            .put("name", name)
            .put("character", character)
            .put("daily_goal_minutes", dailyGoalMinutes)
            .put("university", university)
    )

    // --- multipart ------------------------------------------------------

    suspend fun uploadBook(
        filename: String,
        subject: String,
        title: String,
        bytes: ByteArray,
        mime: String
    ): JSONObject {
        // A blank mime falls back to octet-stream; a type OkHttp cannot parse gives a null media
        // type, and the part then goes out without a Content-Type.
        val mediaType = (mime.ifBlank { "application/octet-stream" }).toMediaTypeOrNull()
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", filename, bytes.toRequestBody(mediaType))
            .addFormDataPart("subject", subject)
            .addFormDataPart("title", title)
            .build()
        return execute(requestBuilder("/api/books").post(multipart))
    }

    suspend fun uploadAudio(bytes: ByteArray): JSONObject {
        val mediaType = "audio/wav".toMediaTypeOrNull()
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "kivo_voice.wav", bytes.toRequestBody(mediaType))
            .build()
        return execute(requestBuilder("/api/ai/transcribe").post(multipart))
    }

    // --- AI -------------------------------------------------------------

    suspend fun askTutor(
        bookId: String,
        chapterId: String?,
        message: String,
        history: List<Pair<String, String>>
    ): JSONObject {
        val historyArray = JSONArray().apply {
            // Only the last six turns are sent, in their original order; with 10 turns, entries 5
            // through 10 go out.
            history.takeLast(6).forEach { (role, content) ->
                put(JSONObject().put("role", role).put("content", content))
            }
        }
        val body = JSONObject()
            .put("book_id", bookId)
        // chapter_id is left out entirely when it is null or blank, rather than sent as an empty
        // value.
        if (!chapterId.isNullOrBlank()) body.put("chapter_id", chapterId)
        body
            .put("message", message)
            .put("history", historyArray)
        return post("/api/ai/tutor", body)
    }

    suspend fun assistNotes(text: String, action: String): JSONObject =
        post("/api/ai/notes", JSONObject().put("text", text).put("action", action))

    // --- quiz -----------------------------------------------------------

    suspend fun submitQuiz(quizId: String, answers: Map<Int, Int>): JSONObject {
        val arr = JSONArray()
        // Sorting by question index gives a stable array order: answers {2→1, 0→3} send index 0
        // first, then index 2.
        answers.entries.sortedBy { it.key }.forEach { (index, selected) ->
            arr.put(JSONObject().put("index", index).put("selected", selected))
        }
        return post("/api/quizzes/$quizId/submit", JSONObject().put("answers", arr))
    }

    // --- rooms ----------------------------------------------------------

    suspend fun focus(roomId: String, seconds: Int, state: String, subject: String): JSONObject =
        post(
            "/api/rooms/$roomId/focus",
            JSONObject().put("seconds", seconds).put("state", state).put("subject", subject)
        )

    suspend fun uploadBytes(path: String, bytes: ByteArray): JSONObject {
        val body = bytes.toRequestBody("application/octet-stream".toMediaType())
        val builder = requestBuilder(path).post(body)
        return execute(builder)
    }

    /**
     * Although it is declared after the methods, this property is initialised during construction,
     * so every method sees it set.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()
}
