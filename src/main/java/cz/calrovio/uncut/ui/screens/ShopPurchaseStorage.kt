package cz.calrovio.uncut.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import cz.calrovio.uncut.data.repository.AuthManager
import kotlinx.coroutines.CoroutineScope

/**
 * Looks tier up in storageTiers and passes it first to purchaseStorage; shopIsError is set when the
 * purchase did not succeed. Swapping the two Boolean states, shopLoading and shopIsError, would
 * compile without any error.
 */
internal suspend fun shopPurchaseStorage(
    tier: String, authManager: AuthManager, context: Context,
    shopLoading: MutableState<Boolean>, shopMessage: MutableState<String?>,
    scope: CoroutineScope, shopIsError: MutableState<Boolean>
) = mutableStateOf(false).let { success ->
    shopLoading.value = true
    purchaseStorage(storageTiers.first { it.tier == tier }, authManager, context, mutableStateOf(null), shopMessage, success)
    shopLoading.value = false
    shopIsError.value = !success.value
}
