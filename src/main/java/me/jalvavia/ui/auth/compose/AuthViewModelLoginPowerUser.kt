/*
 * Fetches companies for power users, terminals for everyone else.
 */
package me.jalvavia.ui.auth.compose

internal fun AuthViewModel.loginPowerUser() {
    if (sessionManager.isPowerUser()) {
        fetchCompanies()
    } else {
        fetchTerminals()
    }
}
