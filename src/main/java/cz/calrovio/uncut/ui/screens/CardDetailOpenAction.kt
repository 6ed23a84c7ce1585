/*
 * Opens the detail view for one card when invoked as a no-argument callback. It plays a light
 * haptic, stores the card as the selected card, sets the detail scale and raises the show-detail
 * flag that observers of these states react to.
 */
package cz.calrovio.uncut.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import cz.calrovio.uncut.data.model.CollectibleCard
import cz.calrovio.uncut.util.HapticType
import cz.calrovio.uncut.util.haptic

internal class CardDetailOpenAction(
    private val context: Context,
    private val card: CollectibleCard,
    private val selectedCard: MutableState<CollectibleCard?>,
    private val detailScale: MutableFloatState,
    private val showCardDetail: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        context.haptic(HapticType.LIGHT)
        selectedCard.value = card
        detailScale.floatValue = 0f
        showCardDetail.value = true
        detailScale.floatValue = 1f
    }
}
