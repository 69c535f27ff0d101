package me.jalvavia.ui.auth.compose

/**
 * Same refetch that selectTerminalCoroutine runs after a failure.
 */
private fun AuthViewModel.selectCompanyFetchTerminals() {
    fetchTerminals()
}
