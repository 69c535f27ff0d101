/*
 * A no-argument callback that calls the activity's navigation method for invoices.
 */
package me.jalvavia.ui.main.compose

internal class NavigateToInvoicesAction(private val activity: MainComposeActivity) : () -> Unit {
    override fun invoke() { activity.navigateToInvoices() }
}
