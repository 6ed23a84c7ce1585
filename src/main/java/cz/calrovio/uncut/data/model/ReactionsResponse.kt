/*
 * Decodes a reactions reply, and any missing JSON keys fall back to defaults, so ok reads false.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReactionsResponse(
    val ok: Boolean = false,
    val reactions: List<ReactionCount>? = null,
    val total: Int? = null,
    val action: String? = null,
    val error: String? = null
)
