/*
 * Decoded chunk upload reply; absent JSON keys default to false, zero or null.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChunkUploadResponse(
    val ok: Boolean = false,
    val received: Int = 0,
    val total: Int = 0,
    val error: String? = null,
)
