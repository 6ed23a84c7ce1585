/*
 * Suspends until the given Animatable settles at 1.0 using a spring.
 */
package cz.calrovio.uncut.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun animateEntranceScale(entranceScale: Animatable<Float, AnimationVector1D>) {
    entranceScale.animateTo(
        1.0f,
        spring<Float>(
            0.5f,
            200.0f
        )
    )
}
