/*
 * A no-argument callback that calls the activity's navigation method for contacts.
 */
package me.jalvavia.ui.main.compose

internal class NavigateToContactsAction(private val activity: MainComposeActivity) : () -> Unit {
    override fun invoke() { activity.navigateToContacts() }
}
