/*
 * Sets the view model's auth state to AuthState.Loading, replacing any earlier state.
 */
package me.jalvavia.ui.auth.compose

internal fun AuthViewModel.showDirectLoginLoading() {
    _authState.value = AuthState.Loading
}
