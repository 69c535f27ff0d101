package me.jalvavia.ui.sales.compose

/**
 * Shared stateless callback for places needing a () -> Unit that does nothing.
 */
internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
