package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so omitted keys decode as ok=false with nulls; reward is what was
 * credited and credits the balance after it.
 */
@Serializable
data class GameRewardResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val reward: Int? = null,
    val credits: Int? = null
)
