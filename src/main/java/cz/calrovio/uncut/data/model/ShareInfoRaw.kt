/*
 * Holds one share record decoded by kotlinx.serialization, with nested entries kept as
 * ShareItemRaw values in items.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to null, or to zero for size, instead of
 * failing.
 */
@Serializable
data class ShareInfoRaw(
    val type: String? = null,
    val id: String? = null,
    val title: String? = null,
    val error: String? = null,
    val fileName: String? = null,
    val size: Long = 0,
    val mimeType: String? = null,
    val createdAt: String? = null,
    val expiresAt: String? = null,
    val streamUrl: String? = null,
    val downloadUrl: String? = null,
    val hlsUrl: String? = null,
    val thumbUrl: String? = null,
    val items: List<ShareItemRaw>? = null,
)
