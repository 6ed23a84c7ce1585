/*
 * Holds one leaderboard row as a plain record that kotlinx.serialization can encode and decode.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

/**
 * Only rank and username must be present when decoding; missing fields fall back to zero, empty
 * text or null.
 */
@Serializable
data class LeaderboardEntry(
    val rank: Int,
    val username: String,
    val xp: Int = 0,
    val level: Int = 0,
    val title: String = "",
    val totalUploads: Int = 0,
    val streak: Int = 0,
    val cosmeticAvatar: String? = null,
    val cosmeticFrame: String? = null,
    val cosmeticBadge: String? = null
)
