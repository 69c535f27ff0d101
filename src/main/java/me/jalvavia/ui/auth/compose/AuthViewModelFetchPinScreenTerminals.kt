/*
 * Chooses the PIN screen state after a terminal fetch: a dead rejection routes to an
 * expired-session email/password state, otherwise PinLogin is built around the saved terminal.
 */
package me.jalvavia.ui.auth.compose

import me.jalvavia.data.model.Terminal

internal fun AuthViewModel.fetchPinScreenTerminals(
    deadRejection: Pair<Int, String>?,
    savedTerminal: Terminal,
    terminals: List<Terminal>,
    companyName: String,
) {
    // The pair's first value is the HTTP status and its second is the error code.
    if (deadRejection != null) {
        routeToEmailPasswordSessionExpired(
            site = "fetchTerminalsForPinScreen",
            httpStatus = deadRejection.first,
            errorCode = deadRejection.second,
            terminalId = savedTerminal.id,
        )
    } else {
        // A null fiscal code becomes an empty string.
        val pinFiscalCode = savedTerminal.fiscalCode ?: ""
        // Fall back to the saved terminal when no terminals were fetched.
        val finalTerminals = terminals.ifEmpty { listOf(savedTerminal) }
        _authState.value = AuthState.PinLogin(
            terminal = savedTerminal,
            fiscalCode = pinFiscalCode,
            companyName = companyName,
            availableTerminals = finalTerminals,
        )
    }
}
