/*
 * A size callback that discards width and height and has no effect.
 */
package me.jalvavia.ui.sales.compose

internal object TabletSummaryIgnoreSize : (Int, Int) -> Unit {
    override fun invoke(width: Int, height: Int) = Unit
}
