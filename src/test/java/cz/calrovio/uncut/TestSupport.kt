package cz.calrovio.uncut

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File

/**
 * Starts the server stand-in (stubs/server.py) once per test JVM on a free loopback port and
 * points the app at it through the "uncut.server" setting. UNCUT_SERVER names one already running.
 */
object StubServer {
    val url: String by lazy {
        val url = System.getenv("UNCUT_SERVER") ?: run {
            val process = ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--quota", TEST_QUOTA.toString())
                .redirectError(File("target/stub-server.log")).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val line = process.inputStream.bufferedReader().readLine() ?: error("stub server did not start")
            "http://127.0.0.1:" + line.removePrefix("PORT ").trim()
        }
        System.setProperty("uncut.server", url)
        url
    }

    /** The storage quota of a new account in tests: small, so that it can be filled. */
    const val TEST_QUOTA = 8L * 1024 * 1024
}

/** Draws the activity's window into target/screenshots/<name>.png; call it on the main thread. */
fun saveScreenshot(activity: Activity, name: String): File {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    val file = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
