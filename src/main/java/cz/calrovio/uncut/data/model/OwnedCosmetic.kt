/*
 * Serializable record of one owned cosmetic; purchased_at defaults to an empty string when absent.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OwnedCosmetic(
    val type: String,
    val value: String,
    val purchased_at: String = ""
)
