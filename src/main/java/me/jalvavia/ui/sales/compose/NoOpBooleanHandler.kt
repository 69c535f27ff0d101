package me.jalvavia.ui.sales.compose

/** Boolean callback that ignores its value. */
internal object NoOpBooleanHandler : (Boolean) -> Unit {
    /**
     * Being an object, one shared instance serves all uses; the value is dropped.
     */
    override fun invoke(value: Boolean) = Unit
}
