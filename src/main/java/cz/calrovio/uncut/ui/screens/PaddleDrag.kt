/*
 * Moves the paddle centre to the pointer's x on every drag movement and consumes each change.
 */
package cz.calrovio.uncut.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.paddleDrag(phase: MutableState<GamePhase>, paddleWidth: MutableFloatState,
                                                  gameWidth: MutableFloatState, paddleX: MutableFloatState) {
    // Phase is checked only when detection starts, not on each drag.
    if (phase.value == GamePhase.PLAYING)
        detectDragGestures { change, _ -> change.consume()
            // Keeps the whole paddle inside the game; a width of 400 and a paddle of 80 give a
            // centre range of 40..360.
            paddleX.floatValue = change.position.x.coerceIn(paddleWidth.floatValue/2f, gameWidth.floatValue-paddleWidth.floatValue/2f) }
}
