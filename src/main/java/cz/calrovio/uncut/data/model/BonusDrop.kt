package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

/** Vypadlé bonus kredity. */
@Serializable
data class BonusDrop(
    val credits: Int = 0,
)
