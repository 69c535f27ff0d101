/*
 * Shows email/password with a fixed error and the typed email, setting no failure.
 */
package me.jalvavia.ui.auth.compose

internal fun AuthViewModel.showPlatformDrift() {
    _authState.value = AuthState.EmailPassword(
        error = "Terminal je promijenjen — molimo ponovo izaberite",
        email = typedEmail,
    )
}
