package cz.calrovio.uncut.ui.screens

import androidx.compose.runtime.MutableFloatState

// The game area excludes the touch zone; the paddle starts centred.
internal fun resetLayout(w: Float, h: Float, touchZonePx: Float,
                        gameWidth: MutableFloatState, gameHeight: MutableFloatState, paddleX: MutableFloatState) {
    gameWidth.floatValue = w; gameHeight.floatValue = h - touchZonePx
    // Zero means unset, so later resizes keep the player's current paddle position.
    if (paddleX.floatValue == 0f) paddleX.floatValue = w / 2f
}
