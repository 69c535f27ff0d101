/*
 * Sets the view model's auth state to AuthState.Success, replacing any earlier state.
 */
package me.jalvavia.ui.auth.compose

internal fun AuthViewModel.showDirectLoginSuccess() {
    _authState.value = AuthState.Success
}
