/*
 * Serializable reply with an optional CardDrop; fields absent from the input take their defaults,
 * so a missing ok reads as false.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CardOpenResponse(
    val ok: Boolean = false,
    val card: CardDrop? = null,
    val error: String? = null,
    val cost: Int? = null
)
