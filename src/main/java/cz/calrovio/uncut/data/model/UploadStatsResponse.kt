package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

/**
 * Upload stats API response wrapper.
 */
@Serializable
data class UploadStatsResponse(
    val ok: Boolean = false,
    val stats: UploadStatsData? = null
)
