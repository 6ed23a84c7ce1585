package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

/**
 * One emoji and how many times it was given.
 */
@Serializable
data class ReactionCount(
    val emoji: String,
    val count: Int = 0
)
