/*
 * A no-argument callback that calls the activity's navigation method for sales.
 */
package me.jalvavia.ui.main.compose

internal class NavigateToSalesAction(private val activity: MainComposeActivity) : () -> Unit {
    override fun invoke() { activity.navigateToSales() }
}
