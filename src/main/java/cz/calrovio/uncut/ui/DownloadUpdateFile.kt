/*
 * Downloads the file at updateUrl on the IO dispatcher into a fixed path in the app cache,
 * replacing any earlier copy, and returns that file. While it copies in 8 KB chunks, it writes the
 * fraction done into the caller's progress state.
 */
package cz.calrovio.uncut.ui

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun downloadUpdateFile(
    context: Context,
    updateUrl: String,
    progress: MutableFloatState
): File = withContext(Dispatchers.IO) {
    val updateDir = File(context.cacheDir, "updates").apply { mkdirs() }
    val file = File(updateDir, "uncut-update.apk")
    if (file.exists()) {
        file.delete()
    }

    val connection = (URL(updateUrl).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15000
        readTimeout = 30000
        connect()
    }

    // contentLength is -1 when the server sends no length, so in that case progress is never
    // updated.
    val totalBytes = connection.contentLength.toLong()
    connection.inputStream.use { input ->
        FileOutputStream(file).use { output ->
            val buffer = ByteArray(8 * 1024)
            var downloaded = 0L
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                output.write(buffer, 0, read)
                downloaded += read
                if (totalBytes > 0) {
                    // For example, 4096 of 16384 bytes gives 0.25, and the clamp keeps the value
                    // within 0 to 1 if more bytes arrive than were announced.
                    progress.floatValue =
                        (downloaded.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
                }
            }
        }
    }

    // Runs only after both streams are closed by use; an exception thrown earlier skips it.
    connection.disconnect()
    file
}
