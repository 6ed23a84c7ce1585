/*
 * Plain value holder for a file's name, size and MIME type, compared by value.
 */
package cz.calrovio.uncut.data.model

data class UploadFileInfo(
    val name: String,
    val size: Long,
    val mimeType: String
)
