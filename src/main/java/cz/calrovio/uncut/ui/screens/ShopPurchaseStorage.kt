package cz.calrovio.uncut.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import cz.calrovio.uncut.data.repository.AuthManager
import kotlinx.coroutines.CoroutineScope

/**
 * Passes tier last to purchaseStorage. Swapping the two Boolean states, shopLoading and
 * shopIsError, would compile without any error.
 */
private suspend fun shopPurchaseStorage(
    tier: String, authManager: AuthManager, context: Context,
    shopLoading: MutableState<Boolean>, shopMessage: MutableState<String?>,
    scope: CoroutineScope, shopIsError: MutableState<Boolean>
) = purchaseStorage(authManager, context, shopLoading, shopMessage, scope, shopIsError, tier)
