/*
 * Sets the auth state to Loading, discarding the previous state.
 */
package me.jalvavia.ui.auth.compose

internal fun AuthViewModel.fetchTerminalsLoading() {
    _authState.value = AuthState.Loading
}
