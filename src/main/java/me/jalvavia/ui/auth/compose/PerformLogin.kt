package me.jalvavia.ui.auth.compose

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.sync.AuthFlowService

/**
 * Runs the email/password login and maps the result: success is handled on the main dispatcher,
 * a rejection or a network error is shown as a login failure. Invoked by `login()`.
 */
internal suspend fun performLogin(
    email: String,
    password: String,
    vm: AuthViewModel
) {
    val ia = JalvaViaApplication.getInstance()
    val svc = ia.authFlowService
    when (val res = svc.loginWithCredentials(email, password)) {
        is AuthFlowService.LoginResult.Success -> {
            // Only the success path switches to the main dispatcher. Both failure branches call
            // showLoginFailure on the caller's dispatcher.
            withContext(Dispatchers.Main) {
                loginSuccessBlock(vm)
            }
        }
        is AuthFlowService.LoginResult.Rejected -> {
            vm.showLoginFailure(
                email = email,
                httpStatus = res.httpStatus,
                serverMessage = res.message
            )
        }
        is AuthFlowService.LoginResult.NetworkError -> {
            // A network error carries no HTTP status or server message, so only errorType is
            // passed.
            vm.showLoginFailure(
                email = email,
                httpStatus = null,
                serverMessage = null,
                networkErrorType = res.errorType
            )
        }
    }
}
