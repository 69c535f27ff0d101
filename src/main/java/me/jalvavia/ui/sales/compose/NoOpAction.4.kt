package me.jalvavia.ui.sales.compose

/** Action that does nothing. */
internal object NoOpAction : () -> Unit {
    /**
     * One shared instance, holding no state; invoking it has no effect.
     */
    override fun invoke() = Unit
}
