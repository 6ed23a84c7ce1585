/*
 * Holds one shared file's decoded metadata, which is its name, size, type and optional URLs.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to null or zero size, but an absent id makes decoding fail.
 */
@Serializable
data class ShareItemRaw(
    val id: String,
    val fileName: String? = null,
    val size: Long = 0L,
    val mimeType: String? = null,
    val fileType: String? = null,
    val streamUrl: String? = null,
    val downloadUrl: String? = null,
    val hlsUrl: String? = null,
    val thumbUrl: String? = null
)
