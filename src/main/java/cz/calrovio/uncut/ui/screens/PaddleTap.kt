/*
 * Jumps the paddle centre to each tapped x position while the game is playing.
 */
package cz.calrovio.uncut.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.paddleTap(phase: MutableState<GamePhase>, paddleWidth: MutableFloatState,
                                                 gameWidth: MutableFloatState, paddleX: MutableFloatState) {
    // Phase is read once when detection starts, not on each tap.
    if (phase.value == GamePhase.PLAYING)
        // Clamped the same way as dragging, so the paddle never overhangs either edge.
        detectTapGestures { offset ->
            paddleX.floatValue = offset.x.coerceIn(paddleWidth.floatValue/2f, gameWidth.floatValue-paddleWidth.floatValue/2f) }
}
