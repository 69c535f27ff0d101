/*
 * A no-argument callback that calls the activity's navigation method for settings.
 */
package me.jalvavia.ui.main.compose

internal class NavigateToSettingsAction(private val activity: MainComposeActivity) : () -> Unit {
    override fun invoke() { activity.navigateToSettings() }
}
