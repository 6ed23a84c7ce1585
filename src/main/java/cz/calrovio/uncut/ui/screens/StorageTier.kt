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

/** The storage tiers on sale; each price is the server config value under configKey. */
val storageTiers: List<Tier> = listOf(
    Tier("+10 GB", "10gb", "storage_10gb_price", 10L shl 30),
    Tier("+50 GB", "50gb", "storage_50gb_price", 50L shl 30),
    Tier("+100 GB", "100gb", "storage_100gb_price", 100L shl 30),
)
