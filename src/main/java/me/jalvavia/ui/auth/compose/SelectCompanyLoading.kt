/*
 * Sets the auth state to Loading, as performSelectTerminalWork does before its request.
 */
package me.jalvavia.ui.auth.compose

private fun AuthViewModel.selectCompanyLoading() {_authState.value = AuthState.Loading}
