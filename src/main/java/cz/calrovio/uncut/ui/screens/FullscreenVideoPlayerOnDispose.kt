/*
 * Cleanup for a DisposableEffect that detaches the listener from the player and then releases the
 * player.
 */
package cz.calrovio.uncut.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class FullscreenVideoPlayerOnDispose(private val exoPlayer: ExoPlayer, private val listener: FullscreenVideoPlayerListener): DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
