/*
 * Turns a slide transition lambda into a function on AnimatedContentTransitionScope and attaches
 * an unclipped SizeTransform to its result.
 */
package me.jalvavia.ui.invoices

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform

private class SlideTransform(
    private val slide: AnimatedContentTransitionScope<InvoiceNavState>.() -> ContentTransform,
): (AnimatedContentTransitionScope<InvoiceNavState>) -> ContentTransform { override fun invoke(
    scope: AnimatedContentTransitionScope<InvoiceNavState>,
) = with(scope) {
    // clip = false lets content extend past the animated bounds while the size changes.
    slide() using SizeTransform(clip = false)
} }
