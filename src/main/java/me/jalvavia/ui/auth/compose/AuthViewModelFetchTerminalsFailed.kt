/*
 * Falls back to email/password after a rejected terminal fetch.
 */
package me.jalvavia.ui.auth.compose

import me.jalvavia.data.sync.AuthFlowService

internal fun AuthViewModel.showRejectedFallback(
    outcome: AuthFlowService.TerminalsResult.Rejected,
) {
    // Status 500 or above gives UNAVAILABLE, e.g. 503; 401 gives no failure.
    _authState.value = AuthState.EmailPassword(
        error = "Nije moguće učitati terminale",
        email = typedEmail,
        failure =
            if (outcome.httpStatus >= 500) LoginFailure.UNAVAILABLE else null,
    )
}
