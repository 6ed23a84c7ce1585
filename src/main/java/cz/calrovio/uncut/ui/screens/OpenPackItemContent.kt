/*
 * Supplies the grid cell that shows the pack-opening button and runs the opening sequence when it
 * is tapped. The click handler is guarded by the shared isOpeningPack flag. It then launches a
 * coroutine on scope that shakes the pack through packShakeOffset, asks authManager to open a pack
 * and clears the flag. On success it publishes the card through the opened-card states and reloads
 * cardsResponse; otherwise it only plays an error haptic.
 */
package cz.calrovio.uncut.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import cz.calrovio.uncut.data.model.CardDrop
import cz.calrovio.uncut.data.model.CardsResponse
import cz.calrovio.uncut.data.repository.AuthManager
import cz.calrovio.uncut.util.HapticType
import cz.calrovio.uncut.util.haptic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class OpenPackItemContent(
    private val context: Context,
    private val scope: CoroutineScope,
    private val authManager: AuthManager,
    private val isOpeningPack: MutableState<Boolean>,
    private val packShakeOffset: MutableFloatState,
    private val openedCard: MutableState<CardDrop?>,
    private val openedCardScale: MutableFloatState,
    private val openedCardRotation: MutableFloatState,
    private val showOpenedCard: MutableState<Boolean>,
    private val cardsResponse: MutableState<CardsResponse?>
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyGridItemScope) {
        OpenPackButton(
            isOpeningPack.value,
            packShakeOffset.floatValue,
            {
                // Taps that arrive while a sequence is running are ignored. The flag is set before
                // the coroutine starts, so a second tap cannot launch a parallel open.
                if (!isOpeningPack.value) {
                    isOpeningPack.value = true
                    context.haptic(HapticType.MEDIUM)
                    scope.launch {
                        // Phase 1 — Shake
                        repeat(5) {
                            // Five cycles of +4 and -4, each step held for 40 ms, give about 400
                            // ms of shaking.
                            packShakeOffset.floatValue = 4f
                            delay(40)
                            packShakeOffset.floatValue = -4f
                            delay(40)
                        }
                        // The pack rests centred again before the network call starts.
                        packShakeOffset.floatValue = 0f

                        // Phase 2 — Open
                        val response = authManager.openCardPack("purchase")
                        // The flag is cleared on both the success and failure branches, so the
                        // button can be used again after an open that returned no card.
                        isOpeningPack.value = false
                        // A null response and a response without a card are both treated as
                        // failure.
                        if (response?.card != null) {
                            openedCard.value = response.card
                            openedCardScale.floatValue = 0f
                            openedCardRotation.floatValue = 0f
                            showOpenedCard.value = true
                            openedCardScale.floatValue = 1f
                            openedCardRotation.floatValue = 360f
                            context.haptic(HapticType.SUCCESS)
                            // Refresh collection
                            cardsResponse.value = authManager.fetchCards()
                        } else {
                            context.haptic(HapticType.ERROR)
                        }
                    }
                }
            }
        )
    }
}
