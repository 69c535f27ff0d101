/*
 * A callback that does nothing when invoked and returns Unit.
 */
package me.jalvavia.ui.invoices

internal object EmptyStornoProgressDismiss : () -> Unit {
    override operator fun invoke() = Unit
}
