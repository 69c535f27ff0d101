package me.jalvavia.ui.auth.compose

import me.jalvavia.util.NetworkErrorHandler

/**
 * Sets EmailPassword "no answer" state after a network failure, keeping the typed email.
 */
internal fun AuthViewModel.showDirectLoginNetworkError(networkError: NetworkErrorHandler.NetworkError) {
    // Failure is always NO_ANSWER here. Only the message varies with the network error type.
    _authState.value = AuthState.EmailPassword(
        error = noAnswerMessage(networkError.errorType),
        email = typedEmail,
        failure = LoginFailure.NO_ANSWER
    )
}
