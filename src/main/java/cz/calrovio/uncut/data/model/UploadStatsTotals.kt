/*
 * Serializable upload count and size totals; each field is null when missing from input.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UploadStatsTotals(
    val totalUploads: Int? = null,
    val totalBytes: Long? = null,
    val avgSize: Double? = null,
    val maxSize: Long? = null,
)
