/*
 * Serializable item record where only id must be present when decoding; missing view and download
 * counts default to zero.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TopViewedItem(
    val id: String,
    val title: String? = null,
    val type: String? = null,
    val views: Int = 0,
    val downloads: Int = 0,
)
