package me.jalvavia.ui.auth.compose

import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.auth.LoginResponse
import me.jalvavia.data.remote.isPreAppSessionDead
import me.jalvavia.util.log.FileLogger
import retrofit2.Response

/**
 * Routes a non-success PIN-login response: if the session is dead (isPreAppSessionDead) it routes
 * to the email/password screen as an expired session; otherwise it stays on the PIN screen with an
 * inline error. Invoked by loginWithPin.
 */
internal suspend fun routePinLoginRejection(
    response: Response<ApiResponse<LoginResponse>>,
    errorCode: String?,
    refreshRejected: Boolean,
    vm: AuthViewModel,
    cursState: AuthState.PinLogin,
    errorMsg: String?
) {
    // A dead session cannot be recovered from the PIN screen, so the user goes back to
    // email/password login.
    if (isPreAppSessionDead(response.code(), errorCode, refreshRejected)) {
        vm.routeToEmailPasswordSessionExpired(
            site = "loginWithPin",
            httpStatus = response.code(),
            errorCode = errorCode,
            terminalId = cursState.terminal.id
        )
    } else {
        // Session still usable: stay on the PIN screen and show the error inline.
        FileLogger.w("AuthViewModel", "PIN_LOGIN_REJECTED staying on PIN screen (http=${response.code()}, code=${errorCode}, refreshRejected=$refreshRejected, terminalId=${cursState.terminal.id})")
        // copy keeps the terminal and other PinLogin fields. isInvalidPin is true only for the two
        // listed codes. Any other rejection shows just the message.
        vm._authState.value =
            cursState.copy(
                error = errorMsg,
                wrongPin = errorCode == "AUTH_INVALID_PIN" || errorCode == "INVALID_PIN"
            )
    }
}
