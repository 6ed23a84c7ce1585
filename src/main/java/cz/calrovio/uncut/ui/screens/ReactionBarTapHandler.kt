/*
 * Sends one emoji reaction for a share, copies the returned counts and total into the caller's
 * Compose state, then clears the tapped-emoji highlight.
 */
package cz.calrovio.uncut.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cz.calrovio.uncut.data.model.ReactionCount
import cz.calrovio.uncut.data.repository.AuthManager
import kotlinx.coroutines.delay

internal suspend fun sendReaction(
    authManager: AuthManager,
    shareId: String,
    emoji: String,
    reactionsState: MutableState<List<ReactionCount>>,
    totalState: MutableIntState,
    tappedEmojiState: MutableState<String?>,
) {
    val result = authManager.addReaction(shareId, emoji)
    // A null result or a missing reactions list leaves the shown counts as they were, and a
    // missing total keeps the old total.
    if (result?.reactions != null) {
        reactionsState.value = result.reactions
        totalState.intValue = result.total ?: totalState.intValue
    }
    // Keep the tapped emoji highlighted briefly before clearing it.
    delay(300)
    tappedEmojiState.value = null
}
