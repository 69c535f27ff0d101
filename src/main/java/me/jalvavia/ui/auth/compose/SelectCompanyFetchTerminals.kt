package me.jalvavia.ui.auth.compose

/**
 * After a company switch: the same terminal fetch that performSelectTerminalWork runs after a failure.
 */
internal fun AuthViewModel.bootstrapApp() {
    fetchTerminals()
}
