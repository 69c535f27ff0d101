package me.jalvavia.ui.sales.compose

/**
 * A Boolean callback that ignores its argument and does nothing.
 */
private val TabletProductsFooterNoop: (Boolean) -> Unit = {}
