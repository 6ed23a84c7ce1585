/*
 * Keeps a share's reaction list, total and last tapped emoji in remembered state, fills them from
 * AuthManager when the share id is set, and hands the same state objects to the tap handler. A tap
 * goes through a freshly built ReactionTapAction to onReactionTap, which gives haptic feedback,
 * marks the emoji and launches sendReaction in the composable's scope with those states.
 */
package cz.calrovio.uncut.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.calrovio.uncut.data.model.ReactionCount
import cz.calrovio.uncut.data.repository.AuthManager
import cz.calrovio.uncut.ui.theme.Accent
import cz.calrovio.uncut.ui.theme.SurfaceCard
import cz.calrovio.uncut.ui.theme.TextSecondary
import cz.calrovio.uncut.util.HapticType
import cz.calrovio.uncut.util.haptic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The emojis offered on every share; others the server counts are shown after them. */
private val reactionEmojis = listOf("❤️", "🔥", "😂", "😮", "👏")

/**
 * The share's reactions: each emoji with its count and the total. A tap adds one reaction and
 * shows the counts the server answers with.
 */
@Composable
fun ReactionBar(shareId: String?, authManager: AuthManager) {
    // With no share id, nothing is composed at all.
    val id = shareId ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The states are created with plain remember and no key, so they survive a change of shareId;
    // only the effect below reloads them.
    val reactionsState = remember { mutableStateOf<List<ReactionCount>>(emptyList()) }
    val totalState = remember { mutableIntStateOf(0) }
    val tappedEmojiState = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(id) {
        val result = authManager.fetchReactions(id)
        // A failed fetch, signalled by null reactions, leaves the counts already shown unchanged.
        if (result.reactions != null) {
            reactionsState.value = result.reactions
            // The server's total is used when present; otherwise the counts are summed, so 3
            // hearts and 2 fires give 5.
            totalState.intValue = result.total ?: result.reactions.sumOf { it.count }
        }
    }

    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text("Reakce (${totalState.intValue})", color = TextSecondary, fontSize = 13.sp)
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The five fixed emojis always come first, followed by any emoji the server reports
            // that is not among them, in the server's order.
            val emojis = reactionEmojis + reactionsState.value.map { it.emoji }.filterNot { it in reactionEmojis }
            emojis.forEach { emoji ->
                val count = reactionsState.value.firstOrNull { it.emoji == emoji }?.count ?: 0
                Row(
                    Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (tappedEmojiState.value == emoji) Accent.copy(alpha = 0.4f) else SurfaceCard)
                        .clickable(onClick = {
                            ReactionTapAction(context, emoji, scope, tappedEmojiState, authManager, id, reactionsState, totalState)()
                        })
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(emoji, fontSize = 18.sp)
                    Text(" $count", color = TextSecondary, fontSize = 13.sp)
                }
            }
        }
    }
}

/** A reaction tap: marks the emoji as tapped and sends the reaction in the screen's scope. */
internal fun onReactionTap(
    context: Context,
    emoji: String,
    scope: CoroutineScope,
    tappedEmojiState: MutableState<String?>,
    authManager: AuthManager,
    shareId: String,
    reactionsState: MutableState<List<ReactionCount>>,
    totalState: MutableIntState,
): Job {
    // The vibration and the highlight happen before the request starts, so the tap feels immediate
    // whatever the network does.
    context.haptic(HapticType.LIGHT)
    tappedEmojiState.value = emoji
    return scope.launch {
        sendReaction(authManager, shareId, emoji, reactionsState, totalState, tappedEmojiState)
    }
}
