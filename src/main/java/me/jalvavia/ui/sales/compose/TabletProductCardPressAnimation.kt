/*
 * Plays a press bounce by shrinking the scale to 0.95 over 70 ms, then springing it back to 1.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

private suspend fun playPressScale(pressScale: Animatable<Float, AnimationVector1D>) {
    pressScale.animateTo(0.95f, tween(durationMillis = 70))
    // A damping ratio of 0.5 lets the scale briefly overshoot 1, and the high stiffness keeps the
    // rebound fast.
    pressScale.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 10000f))
}
