/*
 * Card data decoded with kotlinx.serialization; every field has a default, so any absent key takes
 * its default.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

/**
 * A null owned or count means the value was absent, unlike false or zero.
 */
@Serializable
data class CollectibleCard(
    val id: String = "",
    val name: String = "",
    val emoji: String = "",
    val rarity: String = "",
    val desc: String = "",
    val owned: Boolean? = null,
    val count: Int? = null,
    val lastObtained: String? = null,
)
