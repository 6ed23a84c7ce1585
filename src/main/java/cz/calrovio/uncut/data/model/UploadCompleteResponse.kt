/*
 * Decoded upload-completion result; every field has a default, so JSON missing any key still
 * decodes without error.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UploadCompleteResponse(
    val success: Boolean = false,
    val id: String? = null,
    val url: String? = null,
    val fileType: String? = null,
    val error: String? = null,
    val gamification: GamificationResult? = null
)
