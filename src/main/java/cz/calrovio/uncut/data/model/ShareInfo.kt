/*
 * Holds an ok flag with optional metadata, URLs, a list of ShareItem entries and an error message.
 */
package cz.calrovio.uncut.data.model

/**
 * Every field except ok defaults to null, so an instance can be built with just ok and error, or
 * with any mix of details.
 */
data class ShareInfo(
    val ok: Boolean,
    val type: String? = null,
    val id: String? = null,
    val title: String? = null,
    val fileName: String? = null,
    val size: Long? = null,
    val mimeType: String? = null,
    val createdAt: String? = null,
    val expiresAt: String? = null,
    val streamUrl: String? = null,
    val downloadUrl: String? = null,
    val hlsUrl: String? = null,
    val thumbUrl: String? = null,
    val items: List<ShareItem>? = null,
    val error: String? = null
)
