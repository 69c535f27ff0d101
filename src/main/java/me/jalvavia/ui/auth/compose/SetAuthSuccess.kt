package me.jalvavia.ui.auth.compose

/**
 * Applies the Success state. Invoked by loginWithPin.
 */
internal suspend fun setAuthSuccess(vm: AuthViewModel) {
    // Replaces whatever state is current with Success, including a PinLogin error state.
    vm._authState.value = AuthState.Success
}
