package cz.calrovio.uncut.ui.screens

import androidx.compose.ui.graphics.Color
import cz.calrovio.uncut.ui.theme.Accent
import cz.calrovio.uncut.ui.theme.AccentLight
import cz.calrovio.uncut.ui.theme.Gold

/**
 * One cosmetic the shop sells: type is "avatar", "frame" or "badge", value is what the server
 * stores and the leaderboard shows, name is its Czech label, price is in credits.
 */
internal data class ShopCosmetic(val type: String, val value: String, val name: String, val price: Int)

/** The shop's offer; values and prices are the ones the server sells. */
internal val shopCosmetics = listOf(
    ShopCosmetic("avatar", "cat", "Kočka", 50),
    ShopCosmetic("avatar", "fox", "Liška", 50),
    ShopCosmetic("avatar", "robot", "Robot", 80),
    ShopCosmetic("avatar", "alien", "Ufon", 120),
    ShopCosmetic("frame", "gold", "Zlatý", 100),
    ShopCosmetic("frame", "neon", "Neon", 150),
    ShopCosmetic("frame", "fire", "Oheň", 200),
    ShopCosmetic("badge", "star", "Hvězda", 40),
    ShopCosmetic("badge", "diamond", "Diamant", 150),
    ShopCosmetic("badge", "crown", "Koruna", 300),
)

/** An unknown value gives an empty string; callers then show the raw value. */
fun avatarEmojiFor(value: String): String = when (value) {
    "cat" -> "🐱"
    "fox" -> "🦊"
    "robot" -> "🤖"
    "alien" -> "👽"
    else -> ""
}

/** An unknown value gives an empty string; callers then show the raw value. */
fun badgeEmojiFor(value: String): String = when (value) {
    "star" -> "⭐"
    "diamond" -> "💎"
    "crown" -> "👑"
    else -> ""
}

/** The ring's gradient; an unknown frame falls back to the accent colours. */
fun frameColorsFor(value: String): List<Color> = when (value) {
    "gold" -> listOf(Gold, Color(0xFFB8860B))
    "neon" -> listOf(Color(0xFF22D3EE), Color(0xFFA855F7))
    "fire" -> listOf(Color(0xFFF97316), Color(0xFFEF4444))
    else -> listOf(Accent, AccentLight)
}
