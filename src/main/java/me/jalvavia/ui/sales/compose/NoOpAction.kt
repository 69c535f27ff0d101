package me.jalvavia.ui.sales.compose

/** Empty action used by MenuRow. */
private object NoOpAction : () -> Unit {
    /**
     * Ignores every call. As an object, all uses share one instance.
     */
    override fun invoke() {
    }
}
