/*
 * Holds a user's profile (XP and level progress, credits, streaks, upload and storage counts,
 * cosmetics, achievements and recent XP and credit events) as one immutable value that
 * kotlinx.serialization can decode and encode.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

/**
 * Every property except username has a default, so kotlinx.serialization treats those properties
 * as optional and fills any key missing from the input with its default, while a missing username
 * makes decoding fail.
 */
@Serializable
data class UserProfile(
    val username: String,
    val xp: Int = 0,
    val credits: Int = 0,
    val level: Int = 0,
    val title: String = "",
    val xpInLevel: Int = 0,
    val xpNeeded: Int = 1,
    val xpProgress: Double = 0.0,
    val streak: Int = 0,
    val maxStreak: Int = 0,
    val totalUploads: Int = 0,
    val totalBytes: Long = 0,
    val storageUsed: Long = 0,
    val storageQuota: Long = 5368709120, // 5 GB default
    val videoUploads: Int = 0,
    val imageUploads: Int = 0,
    val galleryUploads: Int = 0,
    val fileUploads: Int = 0,
    val totalViews: Int = 0,
    val totalDownloads: Int = 0,
    val memberSince: String = "",
    val cosmeticAvatar: String? = null,
    val cosmeticFrame: String? = null,
    val cosmeticBadge: String? = null,
    val ownedCosmetics: List<OwnedCosmetic> = emptyList(),
    val achievements: List<Achievement> = emptyList(),
    val allAchievements: List<Achievement> = emptyList(),
    val recentXP: List<XPEvent> = emptyList(),
    val recentCredits: List<CreditEvent> = emptyList()
)
