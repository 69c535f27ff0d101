/*
 * A no-argument callback that calls the activity's navigation method for tables.
 */
package me.jalvavia.ui.main.compose

internal class NavigateToTablesAction(private val activity: MainComposeActivity) : () -> Unit {
    override fun invoke() { activity.navigateToTables() }
}
