package cz.calrovio.uncut.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope

class AnimatedItemGraphicsLayer(
    private val animatedVisibility: Animatable<Float, AnimationVector1D>
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        layer.alpha = animatedVisibility.value
        // Scale runs from 0.95 at visibility 0 to 1.0 at visibility 1; at 0.5 it is 0.975.
        layer.scaleX = 0.95f + animatedVisibility.value * 0.05f
        layer.scaleY = 0.95f + animatedVisibility.value * 0.05f
    }
}
