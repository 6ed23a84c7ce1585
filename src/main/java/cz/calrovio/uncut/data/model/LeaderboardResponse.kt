/*
 * Decodable leaderboard reply; absent keys default to false and empty.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardResponse(
    val ok: Boolean = false,
    val leaderboard: List<LeaderboardEntry> = emptyList(),
)
