/*
 * Holds a brick's area and mutable hit points, colour and alive state, plus colour helpers keyed
 * on hit points.
 */
package cz.calrovio.uncut.ui.screens

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import cz.calrovio.uncut.ui.theme.Accent
import cz.calrovio.uncut.ui.theme.Gold

data class Brick(
    val id: Int,
    val rect: Rect,
    var hp: Int,
    var color: Color,
    var alive: Boolean = true
) {
    companion object {
        fun colorFor(hp: Int, row: Int): Color = when (hp) {
            3 -> Gold
            2 -> NeonPink
            else -> {
                // Other hp values cycle the six-colour palette by row, e.g. row 7 picks index 1.
                val palette = listOf(NeonCyan, NeonGreen, Accent, PurpleColor, NeonYellow, NeonPink)
                palette[row % palette.size]
            }
        }
        /**
         * Hp 2 and 1 map to fixed colours; any other hp gives gray.
         */
        fun degradedColor(hp: Int): Color = when (hp) {
            2 -> Color(0xFFFF8C4D)
            1 -> Color(0xFF999AA6)
            else -> Color.Gray
        }
    }
}
