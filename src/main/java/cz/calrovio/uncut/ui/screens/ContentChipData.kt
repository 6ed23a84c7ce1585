/*
 * Bundles a chip's label, count, icon and color into one value.
 */
package cz.calrovio.uncut.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class ContentChipData(
    val label: String,
    val count: Int,
    val icon: ImageVector,
    val color: Color,
)
