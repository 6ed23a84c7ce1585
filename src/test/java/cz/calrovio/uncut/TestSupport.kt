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
        val url = System.getenv("UNCUT_SERVER") ?: start("--quota", TEST_QUOTA.toString())
        System.setProperty("uncut.server", url)
        url
    }

    /** Starts another stand-in with these options (e.g. "--share-days", "1") and gives its address. */
    fun start(vararg options: String): String {
        val process = ProcessBuilder("python3", "stubs/server.py", "--port", "0", *options)
            .redirectError(ProcessBuilder.Redirect.appendTo(File("target/stub-server.log"))).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine() ?: error("stub server did not start")
        return "http://127.0.0.1:" + line.removePrefix("PORT ").trim()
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
