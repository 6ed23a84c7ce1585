/*
 * Defines the app's colour palette and wraps Compose content in a Material 3 theme built from a
 * dark colour scheme with default typography. The palette values are public, so other code can use
 * them directly.
 */
package cz.calrovio.uncut.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Accent = Color(0xFF6366F1)
val AccentLight = Color(0xFF818CF8)
val AccentDark = Color(0xFF4F46E5)

val Gold = Color(0xFFEBC873)

val SurfaceDark = Color(0xFF0A0A0F)
val SurfaceCard = Color(0xFF14141F)
val SurfaceCardLight = Color(0xFF1C1C2E)

val TextPrimary = Color(0xFFF0F0F5)
val TextSecondary = Color(0xFF9CA3AF)

val Success = Color(0xFF22C55E)
val Error = Color(0xFFEF4444)

/**
 * Slots not listed here keep darkColorScheme's defaults. Text on the accent and error colours is
 * plain white.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Accent,
    onPrimary = Color.White,
    secondary = AccentLight,
    tertiary = Gold,
    background = SurfaceDark,
    onBackground = TextPrimary,
    surface = SurfaceCard,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceCardLight,
    onSurfaceVariant = TextSecondary,
    error = Error,
    onError = Color.White,
)

@Composable
fun UnCutTheme(content: @Composable () -> Unit) {
    // Only the dark scheme is passed, so it applies whatever the device's light or dark setting.
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography(),
        content = content,
    )
}
