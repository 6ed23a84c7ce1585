/*
 * Shows the fullscreen player for the stored URL, which must be non-null here; dismissing it
 * clears only the showing flag, not the URL.
 */
package cz.calrovio.uncut.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun VideoPlayerOverlay(
    videoPlayerUrlState: MutableState<String?>,
    showingVideoPlayerState: MutableState<Boolean>,
) {
    FullscreenVideoPlayer(
        url = videoPlayerUrlState.value!!,
        onDismiss = { showingVideoPlayerState.value = false },
    )
}
