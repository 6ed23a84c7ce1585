package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

/** Weekly upload stats. */
@Serializable
data class WeeklyUploadStat(
    val week: String = "",
    val count: Int = 0,
    val totalSize: Long? = null
)
