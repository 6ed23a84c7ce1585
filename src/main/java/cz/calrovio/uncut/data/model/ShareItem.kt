package cz.calrovio.uncut.data.model

// A single entry of ShareInfo.items.
data class ShareItem(
    val id: String,
    val fileName: String? = null,
    val size: Long? = null,
    val mimeType: String? = null,
    val fileType: String? = null,
    val streamUrl: String? = null,
    val downloadUrl: String? = null,
    val hlsUrl: String? = null,
    val thumbUrl: String? = null,
)
