/*
 * Treats a rejected terminal fetch as an expired session.
 */
package me.jalvavia.ui.auth.compose

import me.jalvavia.data.sync.AuthFlowService

internal fun AuthViewModel.fetchTerminalsRejected(
    outcome: AuthFlowService.TerminalsResult.Rejected,
) {
    // The terminal id is null when no terminal is selected.
    routeToEmailPasswordSessionExpired(
        site = "fetchTerminals",
        httpStatus = outcome.httpStatus,
        errorCode = outcome.errorCode,
        terminalId = sessionManager.getSelectedTerminal()?.id,
    )
}
