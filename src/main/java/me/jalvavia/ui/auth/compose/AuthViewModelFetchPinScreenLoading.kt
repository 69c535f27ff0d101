/*
 * Sets the auth state to Loading, replacing any previous state.
 */
package me.jalvavia.ui.auth.compose

internal fun AuthViewModel.fetchPinScreenLoading() {
    _authState.value = AuthState.Loading
}
