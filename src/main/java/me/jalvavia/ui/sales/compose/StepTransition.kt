/*
 * Wraps the stepTransition extension in a singleton function object, so it can be passed wherever
 * an AnimatedContent transition over CartItemStep is expected.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform

/** Transition between detail steps, delegating to [stepTransition]. */
internal object StepTransition : (AnimatedContentTransitionScope<CartItemStep>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<CartItemStep>) = scope.stepTransition()
}
