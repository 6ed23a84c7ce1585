package cz.calrovio.uncut.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.util.Locale

/** The display name the ContentResolver gives, else the last path segment. */
fun Context.getFileName(uri: Uri): String {
    contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) return cursor.getString(index)
    }
    return uri.lastPathSegment?.substringAfterLast('/') ?: "soubor"
}

/** The size the ContentResolver gives, else the length of the opened file; 0 when unknown. */
fun Context.getFileSize(uri: Uri): Long {
    contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
        val index = cursor.getColumnIndex(OpenableColumns.SIZE)
        if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) return cursor.getLong(index)
    }
    return contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length.coerceAtLeast(0L) } ?: 0L
}

fun Context.getMimeType(uri: Uri): String = contentResolver.getType(uri) ?: "application/octet-stream"

fun formatFileSize(bytes: Long): String = when {
    bytes >= 1L shl 30 -> String.format(Locale.US, "%.2f GB", bytes / (1L shl 30).toDouble())
    bytes >= 1L shl 20 -> String.format(Locale.US, "%.1f MB", bytes / (1L shl 20).toDouble())
    bytes >= 1L shl 10 -> String.format(Locale.US, "%.1f KB", bytes / (1L shl 10).toDouble())
    else -> "$bytes B"
}

/** Bytes per second as a readable rate. */
fun formatSpeed(bytesPerSec: Double): String = formatFileSize(bytesPerSec.toLong()) + "/s"

/** Milliseconds as m:ss, or h:mm:ss from an hour on. */
fun formatDuration(ms: Long): String {
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = total % 3600 / 60
    val s = total % 60
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s) else String.format(Locale.US, "%d:%02d", m, s)
}
