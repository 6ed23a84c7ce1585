/*
 * Holds a detailed stats reply decoded by kotlinx.serialization, where missing fields become null
 * or empty lists.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StatsDetailedResponse(
    val period: StatsPeriodData? = null,
    val totals: StatsTotals? = null,
    val hourly: List<HourlyItem> = emptyList(),
    val topViewed: List<TopViewedItem> = emptyList(),
    val storage: StorageInfo? = null,
)
