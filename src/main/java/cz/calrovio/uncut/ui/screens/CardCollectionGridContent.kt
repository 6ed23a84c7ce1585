/*
 * Wraps the card grid's content builder as a (LazyGridScope) -> Unit object. The object keeps the
 * screen's context, scope, AuthManager and state holders, and each invoke passes them with the
 * grid scope to cardCollectionContent. It holds the MutableState objects rather than their values,
 * so every rebuild sees the current state.
 */
package cz.calrovio.uncut.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import cz.calrovio.uncut.data.model.CardDrop
import cz.calrovio.uncut.data.model.CardsResponse
import cz.calrovio.uncut.data.model.CollectibleCard
import cz.calrovio.uncut.data.repository.AuthManager
import kotlinx.coroutines.CoroutineScope

/**
 * Passes one grid scope to cardCollectionContent together with every shared state holder, so the
 * grid content reads and writes the same state the screen owns.
 */
class CardCollectionGridContent(
    private val cardsResponse: MutableState<CardsResponse?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val authManager: AuthManager,
    private val isOpeningPack: MutableState<Boolean>,
    private val packShakeOffset: MutableFloatState,
    private val openedCard: MutableState<CardDrop?>,
    private val openedCardScale: MutableFloatState,
    private val openedCardRotation: MutableFloatState,
    private val showOpenedCard: MutableState<Boolean>,
    private val filterRarity: MutableState<String?>,
    private val selectedCard: MutableState<CollectibleCard?>,
    private val showCardDetail: MutableState<Boolean>,
    private val detailScale: MutableFloatState,
    private val searchQuery: MutableState<String>
) : (LazyGridScope) -> Unit {
    /**
     * The grid calls this whenever it rebuilds its items; the argument order must match
     * cardCollectionContent, where many parameters share a type and a swap would still compile.
     */
    override fun invoke(gridScope: LazyGridScope) {
        cardCollectionContent(cardsResponse, context, scope, authManager, isOpeningPack, packShakeOffset, openedCard, openedCardScale, openedCardRotation, showOpenedCard, filterRarity, selectedCard, showCardDetail, detailScale, searchQuery, gridScope)
    }
}
