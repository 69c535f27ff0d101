package me.jalvavia.ui.auth.compose

import me.jalvavia.util.NetworkErrorHandler

/**
 * Reports a network failure during PIN login as "no answer". Invoked by loginWithPin.
 */
internal suspend fun setNoAnswerError(vm: AuthViewModel, cursState: AuthState.PinLogin, pinError: NetworkErrorHandler.NetworkError) {
    // isInvalidPin is copied unchanged from cursState. The message depends on the network error
    // type.
    vm._authState.value =
        cursState.copy(
            unavailable = true,
            error = noAnswerMessage(pinError.errorType)
        )
}
