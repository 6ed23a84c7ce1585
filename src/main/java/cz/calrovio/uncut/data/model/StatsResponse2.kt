package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

/**
 * Stats API response wrapper.
 */
@Serializable
data class StatsResponse2(
    val ok: Boolean = false,
    val stats: UploadStatsData? = null
)
