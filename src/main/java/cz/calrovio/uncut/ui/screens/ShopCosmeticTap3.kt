package cz.calrovio.uncut.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import cz.calrovio.uncut.data.repository.AuthManager
import kotlinx.coroutines.CoroutineScope

/**
 * Only reorders arguments for handleCosmeticTap. shopLoading and shopIsError are both Boolean
 * states, so swapping them would still compile.
 */
internal suspend fun shopCosmeticTap3(
    type: String, value: String, owned: Boolean, active: Boolean,
    authManager: AuthManager, context: Context, shopLoading: MutableState<Boolean>,
    scope: CoroutineScope, shopMessage: MutableState<String?>, shopIsError: MutableState<Boolean>
) = handleCosmeticTap(authManager, context, shopLoading, scope, shopMessage, shopIsError, type, value, owned, active)
