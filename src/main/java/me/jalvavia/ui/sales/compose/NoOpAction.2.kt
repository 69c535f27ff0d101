package me.jalvavia.ui.sales.compose

/**
 * Shared callback that does nothing. Every place needing an empty () -> Unit can use this one
 * object instead of a new lambda.
 */
internal object NoOpAction : () -> Unit { override fun invoke() {} }
