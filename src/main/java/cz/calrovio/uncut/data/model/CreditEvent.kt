/*
 * Serializable record of one credit change with its amount, reason and creation time as text.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreditEvent(
    val amount: Int,
    val reason: String,
    val created_at: String
)
