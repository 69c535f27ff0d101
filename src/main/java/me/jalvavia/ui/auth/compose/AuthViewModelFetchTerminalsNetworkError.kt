/*
 * Maps a terminal-fetch network error to email/password with a NO_ANSWER failure, an error-type
 * message and the typed email.
 */
package me.jalvavia.ui.auth.compose

import me.jalvavia.data.sync.AuthFlowService

internal fun AuthViewModel.showNetworkErrorFallback(
    outcome: AuthFlowService.TerminalsResult.NetworkError,
) {
    _authState.value = AuthState.EmailPassword(
        error = noAnswerMessage(outcome.errorType),
        email = typedEmail,
        failure = LoginFailure.NO_ANSWER,
    )
}
