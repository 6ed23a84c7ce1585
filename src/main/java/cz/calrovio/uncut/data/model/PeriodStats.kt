/*
 * Serializable view, download and upload counters for one period; every field defaults to zero, so
 * absent keys decode as zero.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

/**
 * Byte totals are Long while counts are Int.
 */
@Serializable
data class PeriodStats(
    val views: Int = 0,
    val downloads: Int = 0,
    val uploads: Int = 0,
    val downloadBytes: Long = 0,
    val uploadBytes: Long = 0,
    val videoViews: Int = 0,
    val imageViews: Int = 0,
    val galleryViews: Int = 0
)
