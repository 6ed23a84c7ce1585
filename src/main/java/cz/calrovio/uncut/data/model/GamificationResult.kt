/*
 * Carries the outcome of one gamification award: gains, running totals, level, title, streak, new
 * achievements and optional drops.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys; credit fields and drops become
 * null when absent.
 */
@Serializable
data class GamificationResult(
    val xpGained: Int = 0,
    val creditsGained: Int? = null,
    val totalXP: Int = 0,
    val totalCredits: Int? = null,
    val level: Int = 0,
    val title: String = "",
    val streak: Int = 0,
    val newAchievements: List<Achievement> = emptyList(),
    val bonusDrop: BonusDrop? = null,
    val cardDrop: CardDrop? = null
)
