/*
 * Decodable uploads reply; absent keys fall back to false and empty.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MyUploadsResponse(
    val ok: Boolean = false,
    val uploads: List<ServerUploadEntry> = emptyList(),
)
