/*
 * Serializable upload statistics; absent fields decode to empty defaults, except weekly, which
 * becomes null rather than an empty list.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UploadStatsData(
    val daily:   List<DailyUploadStat> = emptyList(),
    val weekly:  List<WeeklyUploadStat>? = null,
    val byType:  List<TypeBreakdown>   = emptyList(),
    val totals:  UploadStatsTotals     = UploadStatsTotals(),
)
