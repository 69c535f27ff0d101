/*
 * Supplies a shared parameterless callback whose invocation does nothing and returns Unit.
 */
package me.jalvavia.ui.sales.compose

internal object NoOpAction1 : () -> Unit {
    override fun invoke() = Unit
}
