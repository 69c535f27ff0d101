/*
 * Supplies a shared parameterless callback; calling it changes no state whatsoever.
 */
package me.jalvavia.ui.sales.compose

internal object NoOpAction5 : () -> Unit {
    override fun invoke() = Unit
}
