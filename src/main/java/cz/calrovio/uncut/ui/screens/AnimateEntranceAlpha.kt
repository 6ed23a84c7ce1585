/*
 * Suspends until the given Animatable reaches 1.0, tweening from its current value over 600
 * milliseconds.
 */
package cz.calrovio.uncut.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateEntranceAlpha(entranceAlpha: Animatable<Float, AnimationVector1D>) {
    entranceAlpha.animateTo(
        1.0f,
        tween<Float>(
            600
        )
    )
}
