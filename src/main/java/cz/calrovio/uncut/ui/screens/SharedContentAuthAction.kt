package cz.calrovio.uncut.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cz.calrovio.uncut.data.repository.AuthManager

import kotlinx.coroutines.CoroutineScope

/**
 * Captures the arguments so the call can be passed as a zero-argument function; invoke forwards
 * them unchanged, in constructor order.
 */
class SharedContentAuthAction(
    val context: Context,
    val firstText: String,
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val authManager: AuthManager,
    val secondText: String,
    val secondState: MutableState<*>,
    val intState: MutableIntState,
) : () -> Any? {
    override fun invoke(): Any? {
        return onSharedContentAuthAction(context, firstText, scope, firstState, authManager, secondText, secondState, intState)
    }
}
