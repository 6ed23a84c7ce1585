/*
 * Serializable chunk layout for one file: its index, chunk count and chunk size.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UploadInitFile(
    val fileIndex: Int,
    val totalChunks: Int,
    val chunkSize: Long
)
