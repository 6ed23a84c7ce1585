package cz.calrovio.uncut.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.delay

suspend fun animateItemIn(
    index: Int,
    visibility: Animatable<Float, AnimationVector1D>
) {
    // Staggers entry: index 3 waits 150 ms before animating, so items settle in order.
    delay(index * 50L)
    visibility.animateTo(
        targetValue = 1f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 200f)
    )
}
