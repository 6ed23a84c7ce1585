/*
 * Grid cell content that shows ProgressSection once cardsResponse holds a response and nothing
 * while it is null. It recomposes whenever that state changes.
 */
package cz.calrovio.uncut.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cz.calrovio.uncut.data.model.CardsResponse

internal class ProgressItemContent(
    private val cardsResponse: MutableState<CardsResponse?>
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyGridItemScope) {
        val resp = cardsResponse.value
        resp?.let { ProgressSection(it) }
    }
}
