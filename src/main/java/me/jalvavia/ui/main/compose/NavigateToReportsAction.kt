/*
 * A no-argument callback that calls the activity's navigation method for reports.
 */
package me.jalvavia.ui.main.compose

internal class NavigateToReportsAction(private val activity: MainComposeActivity) : () -> Unit {
    override fun invoke() { activity.navigateToReports() }
}
