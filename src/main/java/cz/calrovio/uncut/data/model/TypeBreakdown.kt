/*
 * Serializable file-type tally in which every field may be missing when decoding, leaving
 * totalSize null if absent.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TypeBreakdown(
    val file_type: String = "",
    val count: Int = 0,
    val totalSize: Long? = null,
)
