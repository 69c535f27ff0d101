/*
 * A Boolean callback that ignores its argument and does nothing.
 */
package me.jalvavia.ui.sales.compose

private val TabletLeftHeaderNoop: (Boolean) -> Unit = {}
