/*
 * Serializable record of one XP change: amount, reason and creation time.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

/**
 * Property names, created_at included, are used as the serialized keys unchanged.
 */
@Serializable
data class XPEvent(
    val amount: Int,
    val reason: String,
    val created_at: String,
)
