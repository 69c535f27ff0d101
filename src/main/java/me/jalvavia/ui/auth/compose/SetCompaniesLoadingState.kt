package me.jalvavia.ui.auth.compose

/** Sets the appropriate loading state based on current auth state */
internal suspend fun AuthViewModel.setCompaniesLoadingState(currentState: AuthState) {
    // A refresh keeps the current list on screen with a spinner; any other state shows the full
    // loading screen.
    if (currentState is AuthState.CompanyPicker) {
        // Refreshing — keep existing companies, show loading
        _authState.value = currentState.copy(isLoading = true)
    } else {
        // Not yet on picker — go straight to the Loading state
        _authState.value = AuthState.Loading
    }
}
