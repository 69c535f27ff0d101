package me.jalvavia.ui.common

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

// Press-depth mechanic: a tappable surface presses down in place (scale ~0.95)
// then springs back on release or cancel.

/**
 * Returns the animated press scale for a surface backed by [interactionSource].
 *
 * Drive it from the clickable's `interactionSource` and apply on a wrapping
 * `Modifier.graphicsLayer`: `.graphicsLayer { scaleX = f; scaleY = f }`.
 *
 * @param pressedScale The scale while held (default 0.95).
 * @param downMs Press-down duration.
 * @param upMs Release duration.
 */
@Composable
fun rememberPressScale(
    interactionSource: InteractionSource,
    pressedScale: Float = 0.95f,
    downMs: Int = 90,
    upMs: Int = 160,
): Float {
    // Starts at 1f (unpressed) and survives recomposition, so an animation in flight is not reset.
    val scale = remember { Animatable(1f) }
    LaunchedEffect(interactionSource) {
        // animateTo suspends the collector, so a Release arriving mid press-down is handled after
        // that animation ends; other interaction types leave the scale as is.
        interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is PressInteraction.Press ->
                    scale.animateTo(pressedScale, tween(durationMillis = downMs))
                is PressInteraction.Release,
                is PressInteraction.Cancel ->
                    scale.animateTo(1f, tween(durationMillis = upMs))
            }
        }
    }
    // Reading value here makes the caller recompose on every animation frame.
    return scale.value
}
