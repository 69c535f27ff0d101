/*
 * Supplies a singleton parameterless callback that performs no work when invoked.
 */
package me.jalvavia.ui.sales.compose

internal object NoOpAction3 : () -> Unit {
    override fun invoke() = Unit
}
