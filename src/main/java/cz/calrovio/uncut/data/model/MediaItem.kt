/*
 * Holds one picked file's content Uri, name, MIME type, kind and byte size.
 */
package cz.calrovio.uncut.data.model

import android.net.Uri

data class MediaItem(
    val uri: Uri,
    val fileName: String,
    val mimeType: String,
    val fileType: FileType,
    val fileSize: Long,
)
