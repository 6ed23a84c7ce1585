package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

/** Vypadlá karta. */
@Serializable
data class CardDrop(
    val id:     String = "",
    val name:   String = "",
    val emoji:  String = "",
    val rarity: String = "",
    val desc:   String = "",
)
