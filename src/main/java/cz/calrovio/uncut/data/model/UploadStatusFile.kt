/*
 * Serializable chunk progress of an upload; absent fields decode as no chunks received, zero
 * total, not complete.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UploadStatusFile(
    val receivedChunks: List<Int> = emptyList(),
    val totalChunks: Int = 0,
    val complete: Boolean = false
)
