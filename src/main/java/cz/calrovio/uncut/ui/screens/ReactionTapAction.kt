/*
 * Wraps one reaction tap as a no-argument function object. It captures everything onReactionTap
 * needs, so the tap can be passed around as a plain () -> Any? value.
 */
package cz.calrovio.uncut.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cz.calrovio.uncut.data.model.ReactionCount
import cz.calrovio.uncut.data.repository.AuthManager

import kotlinx.coroutines.CoroutineScope

class ReactionTapAction(
    val context: Context,
    val emoji: String,
    val scope: CoroutineScope,
    val tappedEmojiState: MutableState<String?>,
    val authManager: AuthManager,
    val shareId: String,
    val reactionsState: MutableState<List<ReactionCount>>,
    val totalState: MutableIntState,
) : () -> Any? {
    override fun invoke(): Any? {
        // Forwards the captured fields unchanged and returns whatever onReactionTap returns. Each
        // invoke makes a new call.
        return onReactionTap(context, emoji, scope, tappedEmojiState, authManager, shareId, reactionsState, totalState)
    }
}
