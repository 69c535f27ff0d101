/*
 * Supplies a shared parameterless callback that ignores every invocation and returns Unit.
 */
package me.jalvavia.ui.sales.compose

internal object NoOpAction2 : () -> Unit {
    override fun invoke() = Unit
}
