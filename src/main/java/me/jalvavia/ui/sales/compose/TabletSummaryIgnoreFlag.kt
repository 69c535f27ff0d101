/*
 * A flag callback that accepts any value and has no effect.
 */
package me.jalvavia.ui.sales.compose

internal object TabletSummaryIgnoreFlag : (Boolean) -> Unit {
    override fun invoke(shown: Boolean) = Unit
}
