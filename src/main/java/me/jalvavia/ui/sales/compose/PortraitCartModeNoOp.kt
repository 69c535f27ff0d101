package me.jalvavia.ui.sales.compose

/**
 * No-op callback used by the portrait cart mode layout.
 */
private object PortraitCartModeNoOp : () -> Unit {
    /**
     * A single shared object, so every use passes the same callback instance.
     */
    override operator fun invoke() { }
}
