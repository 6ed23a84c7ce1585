/*
 * Holds one hour's view, download and upload counts, each defaulting to zero.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

/**
 * Counts missing from decoded input become zero.
 */
@Serializable
data class HourlyItem(val hour: Int, val views: Int = 0, val downloads: Int = 0, val uploads: Int = 0)
