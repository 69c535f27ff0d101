/*
 * Returns to email/password after a network failure, with a no-answer message from the error type
 * and the typed email kept.
 */
package me.jalvavia.ui.auth.compose

import me.jalvavia.util.NetworkErrorHandler

internal fun AuthViewModel.fetchCompaniesNoAnswer(
    networkError: NetworkErrorHandler.NetworkError,
) {
    _authState.value = AuthState.EmailPassword(
        error = noAnswerMessage(networkError.errorType),
        email = typedEmail,
        failure = LoginFailure.NO_ANSWER,
    )
}
