/*
 * A no-argument callback that calls the activity's navigation method named for Lezaljke.
 */
package me.jalvavia.ui.main.compose

internal class NavigateToLezaljkeAction(private val activity: MainComposeActivity) : () -> Unit {
    override fun invoke() { activity.navigateToLezaljke() }
}
