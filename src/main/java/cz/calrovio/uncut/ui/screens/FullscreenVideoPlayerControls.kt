/*
 * Draws the fullscreen player's overlay: a dimmed backdrop, a round play/pause button in the
 * centre and a ScrubberBar pinned to the bottom. All state lives in the caller's holders, which
 * this composable reads for display and writes from its click and scrub callbacks to keep them in
 * step with the ExoPlayer. Resuming playback and ending a drag hand those holders to
 * scheduleHideControls, while pausing and starting a drag cancel the pending hide job. During a
 * drag the scrubbed time is kept apart from the current time, and the player only seeks once the
 * drag ends.
 */
package cz.calrovio.uncut.ui.screens

import android.content.Context

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer

import cz.calrovio.uncut.util.HapticType
import cz.calrovio.uncut.util.haptic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// ── Centre play/pause + bottom timeline ──

@Composable
internal fun AnimatedVisibilityScope.FullscreenVideoPlayerControls(context: Context, exoPlayer: ExoPlayer, scope: CoroutineScope, isPlayingState: MutableState<Boolean>, hideControlsJobState: MutableState<Job?>, isScrubbingState: MutableState<Boolean>, showControlsState: MutableState<Boolean>, scrubTimeState: MutableLongState, currentTimeState: MutableLongState, durationState: MutableLongState) {
    // The 30% black layer fills the screen so the white button and timeline stay readable over any
    // frame.
    Box(Modifier.Companion.fillMaxSize().background(Color.Companion.Black.copy(alpha = 0.3f))) {

        Box(
            modifier = Modifier.Companion
                .align(Alignment.Companion.Center)
                .size(72.dp)
                .background(Color.Companion.White.copy(alpha = 0.15f), CircleShape)
                .clip(CircleShape)
                .clickable {
                    context.haptic(HapticType.LIGHT)
                    // The branch follows the player's real state rather than isPlayingState, so a
                    // stale flag cannot make the button do the opposite of what is on screen.
                    if (exoPlayer.isPlaying) {
                        exoPlayer.pause()
                        isPlayingState.value = false
                        // The safe call skips cancelling when no hide job has been stored yet.
                        hideControlsJobState.value?.cancel()
                    } else {
                        exoPlayer.play()
                        isPlayingState.value = true
                        scheduleHideControls(scope, hideControlsJobState, isScrubbingState, isPlayingState, showControlsState)
                    }
                },
            contentAlignment = Alignment.Companion.Center) {
            // Icon and description come from isPlayingState, so they flip as soon as the click
            // handler writes it.
            Icon(
                imageVector = if (isPlayingState.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (isPlayingState.value) "Pozastavit" else "Přehrát",
                modifier = Modifier.Companion.size(28.dp),
                tint = Color.Companion.White)
        }

        // While dragging, the bar shows the finger's position. For example, if playback is at
        // 40,000 ms and the user drags to 90,000, the bar shows 90,000 until release.
        val displayPosition = if (isScrubbingState.value) scrubTimeState.longValue else currentTimeState.longValue
        val displayDuration = durationState.longValue
        ScrubberBar(
            position = displayPosition,
            duration = displayDuration,
            isScrubbing = isScrubbingState.value,
            onScrubStart = {
                isScrubbingState.value = true
                exoPlayer.pause()
                hideControlsJobState.value?.cancel()
            },
            onScrubValueChange = { newPos -> scrubTimeState.longValue = newPos },
            onScrubFinished = { finalPos ->
                exoPlayer.seekTo(finalPos)
                currentTimeState.longValue = finalPos
                isScrubbingState.value = false
                if (isPlayingState.value) exoPlayer.play()
                scheduleHideControls(scope, hideControlsJobState, isScrubbingState, isPlayingState, showControlsState)
            },
            modifier = Modifier.Companion.align(Alignment.Companion.BottomCenter).padding(horizontal = 16.dp, vertical = 36.dp))
    }
}
