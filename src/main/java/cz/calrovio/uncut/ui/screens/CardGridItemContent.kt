/*
 * Draws one lazy-grid cell. It looks up the card at the index and builds a click action that opens
 * the card's detail through the shared selected-card, scale and visibility states. It then draws
 * the cell with that action.
 */
package cz.calrovio.uncut.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cz.calrovio.uncut.data.model.CollectibleCard

internal class CardGridItemContent(
    private val items: List<CollectibleCard>,
    private val context: Context,
    private val selectedCard: MutableState<CollectibleCard?>,
    private val detailScale: MutableFloatState,
    private val showCardDetail: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        gridItemScope: LazyGridItemScope,
        index: Int,
    ) {
        // items.get throws IndexOutOfBoundsException for an index past the list's end, so the
        // grid's item count must not exceed items.size.
        items.get(index).let { card ->
            // The click action is rebuilt only when the context or the card changes.
            val onClick = remember(context, card) {
                CardDetailOpenAction(context, card, selectedCard, detailScale, showCardDetail)
            }
            CardCell(card, onClick)
        }
    }
}
