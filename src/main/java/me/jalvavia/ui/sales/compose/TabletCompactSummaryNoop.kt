/*
 * A two-Int callback that ignores both arguments and does nothing.
 */
package me.jalvavia.ui.sales.compose

private val TabletCompactSummaryNoop: (Int, Int) -> Unit = { _, _ -> }
