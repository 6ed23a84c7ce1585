/*
 * Shows the current combo count as a small bold label, meant to be called inside an animated
 * visibility block.
 */
package cz.calrovio.uncut.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable internal fun AnimatedVisibilityScope.comboLabel(combo: MutableIntState) {
    // Reading intValue here makes the label recompose whenever the count changes.
    Text("🔥 ${combo.intValue}× KOMBO", fontSize = 13.sp, color = NeonYellow, fontWeight = FontWeight.Bold)
}
