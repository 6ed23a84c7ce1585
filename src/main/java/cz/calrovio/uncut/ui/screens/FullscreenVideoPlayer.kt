package cz.calrovio.uncut.ui.screens

import android.app.Activity
import android.view.SurfaceView
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import cz.calrovio.uncut.ui.theme.Accent
import cz.calrovio.uncut.util.formatDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Full-screen ExoPlayer for one video URL. A tap on the picture shows or hides the controls; they
 * hide by themselves 3 s after playback (re)starts. The screen stays on while the player shows.
 */
@Composable
fun FullscreenVideoPlayer(url: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isPlayingState = remember { mutableStateOf(true) }
    val showControlsState = remember { mutableStateOf(true) }
    val didReachEndState = remember { mutableStateOf(false) }
    val isScrubbingState = remember { mutableStateOf(false) }
    val hideControlsJobState = remember { mutableStateOf<Job?>(null) }
    val scrubTimeState = remember { mutableLongStateOf(0L) }
    val currentTimeState = remember { mutableLongStateOf(0L) }
    val durationState = remember { mutableLongStateOf(0L) }

    val exoPlayer = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(androidx.media3.common.MediaItem.fromUri(url))
            prepare()
            playWhenReady = true
        }
    }

    DisposableEffect(Unit) {
        val window = (context as? Activity)?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        WindowFlagClearer(window)
    }
    DisposableEffect(exoPlayer) {
        val listener = FullscreenVideoPlayerListener(didReachEndState, isPlayingState, showControlsState)
        exoPlayer.addListener(listener)
        FullscreenVideoPlayerOnDispose(exoPlayer, listener)
    }
    // Position and duration are polled; the player has no callback for a moving position.
    LaunchedEffect(exoPlayer) {
        scheduleHideControls(scope, hideControlsJobState, isScrubbingState, isPlayingState, showControlsState)
        while (true) {
            if (!isScrubbingState.value) currentTimeState.longValue = exoPlayer.currentPosition
            durationState.longValue = exoPlayer.duration.coerceAtLeast(0L)
            delay(250)
        }
    }
    BackHandler(onBack = onDismiss)

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                // After the end a tap starts again from the beginning with the controls shown.
                if (didReachEndState.value) {
                    didReachEndState.value = false
                    exoPlayer.seekTo(0)
                    showControlsState.value = true
                } else {
                    showControlsState.value = !showControlsState.value
                    if (showControlsState.value) {
                        scheduleHideControls(scope, hideControlsJobState, isScrubbingState, isPlayingState, showControlsState)
                    }
                }
            },
    ) {
        AndroidView(
            factory = { SurfaceView(it).also(exoPlayer::setVideoSurfaceView) },
            modifier = Modifier.align(Alignment.Center).fillMaxWidth().aspectRatio(16f / 9f),
        )
        AnimatedVisibility(visible = showControlsState.value, enter = fadeIn(), exit = fadeOut()) {
            FullscreenVideoPlayerControls(
                context, exoPlayer, scope, isPlayingState, hideControlsJobState, isScrubbingState,
                showControlsState, scrubTimeState, currentTimeState, durationState,
            )
        }
        IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)) {
            Icon(Icons.Default.Close, contentDescription = "Zavřít", tint = Color.White)
        }
    }
}

/**
 * Hides the controls after 3 s unless the user is scrubbing or playback is paused then. A new
 * call replaces the pending one.
 */
internal fun scheduleHideControls(
    scope: CoroutineScope,
    hideControlsJobState: MutableState<Job?>,
    isScrubbingState: MutableState<Boolean>,
    isPlayingState: MutableState<Boolean>,
    showControlsState: MutableState<Boolean>,
) {
    hideControlsJobState.value?.cancel()
    hideControlsJobState.value = scope.launch {
        delay(3000)
        if (!isScrubbingState.value && isPlayingState.value) showControlsState.value = false
    }
}

/** Timeline with the elapsed and total time; a drag reports start, each value and the end. */
@Composable
internal fun ScrubberBar(
    position: Long,
    duration: Long,
    isScrubbing: Boolean,
    onScrubStart: () -> Unit,
    onScrubValueChange: (Long) -> Unit,
    onScrubFinished: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val lastValue = remember { mutableLongStateOf(0L) }
    Column(modifier.fillMaxWidth()) {
        Slider(
            value = position.coerceIn(0L, duration).toFloat(),
            valueRange = 0f..duration.coerceAtLeast(1L).toFloat(),
            onValueChange = {
                if (!isScrubbing) onScrubStart()
                lastValue.longValue = it.toLong()
                onScrubValueChange(it.toLong())
            },
            onValueChangeFinished = { onScrubFinished(lastValue.longValue) },
            colors = SliderDefaults.colors(thumbColor = Accent, activeTrackColor = Accent),
        )
        Row(Modifier.fillMaxWidth()) {
            Text(formatDuration(position), color = Color.White, fontSize = 12.sp, modifier = Modifier.weight(1f))
            Text(formatDuration(duration), color = Color.White, fontSize = 12.sp)
        }
    }
}
