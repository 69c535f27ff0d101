package me.jalvavia.ui.sales.compose

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.IntSize

/** Container size animation between cart-item detail steps. */
internal val stepTransition: (IntSize, IntSize) -> FiniteAnimationSpec<IntSize> = { _, _ ->
    tween(
        durationMillis = 300,
        easing = FastOutSlowInEasing,
    )
}
