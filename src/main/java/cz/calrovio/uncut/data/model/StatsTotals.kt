package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StatsTotals(
    val views: Int = 0,
    val downloads: Int = 0,
    val activeShares: Int = 0,
    val totalShares: Int = 0,
    val totalSize: Long = 0,
    val videos: Int = 0,
    val images: Int = 0,
    val galleries: Int = 0,
    val others: Int = 0
)
