/*
 * Serializable achievement record; xp defaults to zero, and unlockedAt and unlocked default to
 * null when omitted.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Achievement(
    val id: String,
    val name: String,
    val desc: String,
    val icon: String,
    val xp: Int = 0,
    val unlockedAt: String? = null,
    val unlocked: Boolean? = null,
)
