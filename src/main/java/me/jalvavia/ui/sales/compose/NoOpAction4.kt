/*
 * Supplies a singleton parameterless callback that has no effect when called.
 */
package me.jalvavia.ui.sales.compose

internal object NoOpAction4 : () -> Unit {
    override fun invoke() = Unit
}
