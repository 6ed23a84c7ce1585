/*
 * Grid cell content that shows the rarity filter row for the current filterRarity. It writes each
 * selection made in the row back into that shared state.
 */
package cz.calrovio.uncut.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RarityFilterItemContent(
    private val filterRarity: MutableState<String?>
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyGridItemScope) {
        RarityFilterRow(filterRarity.value, { filterRarity.value = it })
    }
}
