/*
 * Decoded cards reply; each field has a default, so keys absent from the JSON become false or
 * null.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CardsResponse(
    val ok: Boolean = false,
    val owned: List<CollectibleCard>? = null,
    val collection: List<CollectibleCard>? = null,
    val uniqueCount: Int? = null,
    val totalCards: Int? = null,
    val progress: Double? = null,
)
