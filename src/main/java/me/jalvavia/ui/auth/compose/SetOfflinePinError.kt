package me.jalvavia.ui.auth.compose

/**
 * Reports a wrong offline-cached PIN. Invoked by loginWithPin.
 */
internal suspend fun setOfflinePinError(vm: AuthViewModel, cursState: AuthState.PinLogin) {
    // Wrong offline-cached PIN: flag it as an invalid PIN.
    vm._authState.value =
        cursState.copy(
            wrongPin = true,
            error = "Pogrešan PIN (offline)"
        )
}
