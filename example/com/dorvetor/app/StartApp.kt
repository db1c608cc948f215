package com.dorvetor.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import backend.StubBackend
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app here, where Robolectric is the Android host: the backend replacement (or a running
 * backend), then MainActivity, whose first screen is written to a PNG file.
 * Arguments: the PNG path (default first-screen.png), then a running backend's address (optional).
 */
fun main(args: Array<String>) {
    args.getOrNull(1)?.takeIf { it.isNotBlank() }?.let { System.setProperty("app.api.url", it) }
    val backend = if (System.getProperty("app.api.url") == null) StubBackend.start(0) else null
    backend?.let { System.setProperty("app.api.url", "http://127.0.0.1:${it.port()}") }
    System.setProperty("startapp.png", File(args.firstOrNull() ?: "first-screen.png").absolutePath)
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    backend?.stop()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** The host's part: launch the activity, let it settle, draw its Compose view into a bitmap. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun launch() {
        rule.waitForIdle()
        rule.runOnUiThread {
            val bitmap = drawScreen(rule.activity)
            val file = File(System.getProperty("startapp.png")!!)
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("First screen written to $file")
        }
    }
}

/** Draws the activity's Compose view into a bitmap (needs native graphics). */
internal fun drawScreen(activity: Activity): Bitmap {
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    val view = (content.getChildAt(0) as ViewGroup).getChildAt(0)
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    return bitmap
}
