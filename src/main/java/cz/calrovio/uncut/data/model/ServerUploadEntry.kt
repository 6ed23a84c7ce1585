/*
 * Holds one upload record decoded by kotlinx.serialization; absent fields take the listed
 * defaults.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails without it; fileCount falls back to one.
 */
@Serializable
data class ServerUploadEntry(
    val id: String,
    val title: String = "",
    val url: String = "",
    val fileType: String = "",
    val fileCount: Int = 1,
    val totalSize: Long = 0,
    val uploadedAt: String = "",
    val expiresAt: String = "",
    val views: Int = 0,
    val downloads: Int = 0
)
