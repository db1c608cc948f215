/*
 * Checks how ApiClient turns HTTP answers into results and errors, using FakeServer, a local HTTP
 * server on a free loopback port that answers each request from a lambda. FakeServer.pointed sets
 * the app.api.url system property only while an ApiClient is being built and restores the old
 * value afterwards. The tests expect ApiException with the server's non-blank detail, or a fixed
 * message chosen by status, and check how a 200 body that is empty or not JSON is handled.
 */
package com.dorvetor.app

import androidx.test.core.app.ApplicationProvider
import com.dorvetor.app.data.ApiClient
import com.dorvetor.app.data.ApiException
import com.dorvetor.app.data.Session
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ApiClient's mapping of answers: the server's detail wins, else a message by status. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /**
     * Path to (status, body). The whitespace-only detail for 429 and the JSON without detail for
     * 503 must fall back to the status message, just like the empty and HTML bodies.
     */
    private val answers = mapOf(
        "/detail" to (422 to """{"detail":"اكتب اسمك الأول."}"""),
        "/401" to (401 to ""),
        "/404" to (404 to "<html>Not Found</html>"),
        "/429" to (429 to """{"detail":"  "}"""),
        "/503" to (503 to """{"error":"down"}"""),
        "/418" to (418 to ""),
        "/empty" to (200 to ""),
        "/html" to (200 to "<html>ok</html>"),
    )

    @Test fun errorsCarryTheDetailOrAStatusMessage() = FakeServer { _, path -> answers.getValue(path) }.use { s ->
        val api = s.client()
        // Casts the failure to ApiException; a request that succeeds leaves null, and the cast
        // then fails the test.
        fun error(path: String) = runCatching { runBlocking { api.get(path) } }.exceptionOrNull() as ApiException
        assertEquals(422 to "اكتب اسمك الأول.", error("/detail").let { it.statusCode to it.message })
        assertEquals("الجلسة انتهت. سجّل من جديد.", error("/401").message)
        assertEquals("مش لاقي الحاجة دي.", error("/404").message)
        assertEquals("وصلت لحد الاستخدام دلوقتي. جرّب بعد شوية.", error("/429").message)
        assertEquals("السيرفر مش متاح دلوقتي. جرّب تاني.", error("/503").message)
        // A status with no message of its own gets the generic text with the code inside it.
        assertEquals(418 to "حصلت مشكلة (418).", error("/418").let { it.statusCode to it.message })
    }

    @Test fun successfulBodies() = FakeServer { _, path -> answers.getValue(path) }.use { s ->
        val api = s.client()
        // An empty 200 body comes back as an empty result with length 0 rather than an error.
        assertEquals(0, runBlocking { api.post("/empty") }.length())
        // A 200 body that is not JSON must still fail as ApiException with the unexpected-reply
        // message.
        val e = runCatching { runBlocking { api.get("/html") } }.exceptionOrNull()
        assertTrue("$e", e is ApiException && e.message == "رد غير متوقع من السيرفر.")
    }
}

/** A tiny HTTP server for ApiClient: answers (status, body) per request and records what it got. */
internal class FakeServer(private val answer: (method: String, path: String) -> Pair<Int, String>) : AutoCloseable {
    /**
     * Synchronized because the server's handler threads add "METHOD URI" entries while the test
     * thread may read them.
     */
    val hits: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Port 0 lets the system pick a free port, which client() reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            ex.requestBody.readBytes()
            hits += "${ex.requestMethod} ${ex.requestURI}"
            val (code, body) = answer(ex.requestMethod, ex.requestURI.toString())
            val bytes = body.toByteArray()
            // A length of -1 sends no body at all; otherwise the exact byte count is declared.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
            ex.close()
        }
        start()
    }

    /** Runs make (which builds an ApiClient) with the app pointed at this server. */
    fun <T> pointed(make: () -> T): T {
        // The previous value is kept so that the finally block can restore it, or clear it if none
        // was set.
        val old = System.getProperty("app.api.url")
        System.setProperty("app.api.url", "http://127.0.0.1:${server.address.port}")
        try { return make() } finally {
            if (old == null) System.clearProperty("app.api.url") else System.setProperty("app.api.url", old)
        }
    }

    /**
     * ApiClient is built inside pointed, while the property names this server.
     */
    fun client() = pointed { ApiClient(Session(ApplicationProvider.getApplicationContext())) }

    override fun close() = server.stop(0)
}
