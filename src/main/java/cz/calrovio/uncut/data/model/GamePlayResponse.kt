package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so omitted keys decode as ok=false with nulls; credits is the balance
 * after the cost was paid.
 */
@Serializable
data class GamePlayResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val cost: Int? = null,
    val credits: Int? = null,
    val needed: Int? = null,
    val have: Int? = null
)
