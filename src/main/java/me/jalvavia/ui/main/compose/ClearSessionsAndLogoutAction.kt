/*
 * Clears every session and then sends the activity to the login screen, as one no-argument
 * callback.
 */
package me.jalvavia.ui.main.compose

import me.jalvavia.data.local.SessionManager

internal class ClearSessionsAndLogoutAction(
    private val sessionManager: SessionManager,
    private val activity: MainComposeActivity
) : () -> Unit {
    override fun invoke() {
        // Sessions are cleared first, so navigation only happens after the clearing call has
        // returned.
        sessionManager.clearAllSessions("TERMINAL_INACTIVE_MANUAL", false)
        activity.navigateToLogin("inactive-logout")
    }
}
