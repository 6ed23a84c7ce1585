/*
 * Serializable reply holding an upload id, file entries or an error; absent keys take the
 * defaults.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UploadInitResponse(
    val uploadId: String? = null,
    val files: List<UploadInitFile> = emptyList(),
    val error: String? = null,
)
