/*
 * Player.Listener that copies the end of playback into Compose state, so the screen can react when
 * the video finishes.
 */
package cz.calrovio.uncut.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

// ── ExoPlayer listener: sync didReachEnd via a single callback ───────────────

class FullscreenVideoPlayerListener internal constructor(
    private val didReachEnd: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val showControls: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // Only STATE_ENDED is handled. Idle, buffering and ready changes leave all three states as
        // they are, and at the end the controls are hidden.
        if (state == Player.STATE_ENDED) {
            didReachEnd.value = true
            isPlaying.value = false
            showControls.value = false
        }
    }
}
