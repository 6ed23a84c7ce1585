package cz.calrovio.uncut.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import cz.calrovio.uncut.data.repository.AuthManager
import kotlinx.coroutines.CoroutineScope

/**
 * Forwards to handleCosmeticTap unchanged, moving type, value, owned and active from the front of
 * the argument list to the end.
 */
internal suspend fun shopCosmeticTap(
    type: String, value: String, owned: Boolean, active: Boolean,
    authManager: AuthManager, context: Context, shopLoading: MutableState<Boolean>,
    scope: CoroutineScope, shopMessage: MutableState<String?>, shopIsError: MutableState<Boolean>
) = handleCosmeticTap(authManager, context, shopLoading, scope, shopMessage, shopIsError, type, value, owned, active)
