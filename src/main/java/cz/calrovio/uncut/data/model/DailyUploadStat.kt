/*
 * Serializable per-day upload tally whose defaults let decoding skip absent keys.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DailyUploadStat(
    val day: String = "",
    val count: Int = 0,
    val totalSize: Long? = null,
    val videos: Int? = null,
    val images: Int? = null,
    val galleries: Int? = null,
    val files: Int? = null
)
