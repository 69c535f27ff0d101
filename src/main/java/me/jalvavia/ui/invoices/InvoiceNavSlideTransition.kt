/*
 * Picks the enter and exit animation for invoice navigation by comparing the target and initial
 * InvoiceNavState depths. A deeper target slides in from the right while the old screen drifts a
 * third of its width left. An equal or shallower depth uses the backward offsets and fades both
 * ways.
 */
package me.jalvavia.ui.invoices

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith

private val ForwardSlideInOffset: (Int) -> Int = { offset -> offset }

/**
 * With a width of 900 the outgoing screen ends 300 pixels left, a partial shift.
 */
private val ForwardSlideOutOffset: (Int) -> Int = { offset -> -offset / 3 }

/** Slides forward when navigating deeper, backward when returning. */
internal val InvoiceNavSlideTransition: AnimatedContentTransitionScope<InvoiceNavState>.() -> ContentTransform = {
    if (targetState.depth > initialState.depth) {
        (slideInHorizontally(initialOffsetX = ForwardSlideInOffset) + fadeIn()) togetherWith
            (slideOutHorizontally(targetOffsetX = ForwardSlideOutOffset) + fadeOut())
    } else {
        (slideInHorizontally(initialOffsetX = BackwardSlideInOffset) + fadeIn()) togetherWith
            (slideOutHorizontally(targetOffsetX = BackwardSlideOutOffset) + fadeOut())
    }
}
