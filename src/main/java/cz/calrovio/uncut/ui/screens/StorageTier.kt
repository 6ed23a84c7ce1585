package cz.calrovio.uncut.ui.screens

/**
 * One purchasable storage option; tier is the id sent to buyStorage.
 */
data class Tier(
    val label: String,
    val tier: String,
    val configKey: String,
    val bytes: Long
)
