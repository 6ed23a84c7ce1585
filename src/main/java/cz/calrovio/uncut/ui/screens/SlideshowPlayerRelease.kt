/*
 * Releases the slideshow's ExoPlayer when the effect is disposed and sets the shared state to
 * null; a null player is skipped.
 */
package cz.calrovio.uncut.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class SlideshowPlayerRelease(
    private val playerState: MutableState<ExoPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        playerState.value?.release()
        playerState.value = null
    }
}
