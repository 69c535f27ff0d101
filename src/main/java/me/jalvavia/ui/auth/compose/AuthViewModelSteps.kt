package me.jalvavia.ui.auth.compose

import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.auth.LoginResponse
import me.jalvavia.util.NetworkErrorHandler
import retrofit2.Response

// The names AuthViewModel and its extracted bodies call, joined to the steps written beside them.

internal suspend fun AuthViewModel.doLogin(email: String, password: String) = performLogin(email, password, this)

/** Signed in by e-mail: a power user picks a company next, anyone else a terminal. */
internal fun loginSuccessBlock(vm: AuthViewModel) = vm.loginPowerUser()

internal suspend fun AuthViewModel.onPinLoginSuccess() = setAuthSuccessFromPin(this)

internal suspend fun AuthViewModel.onOfflinePinLoginSuccess() = setAuthSuccess(this)

internal suspend fun AuthViewModel.onOfflinePinLoginRejected(state: AuthState.PinLogin) = setOfflinePinError(this, state)

internal suspend fun AuthViewModel.onPinLoginNetworkError(state: AuthState.PinLogin, error: NetworkErrorHandler.NetworkError) =
    setNoAnswerError(this, state, error)

internal suspend fun AuthViewModel.onPinLoginFailed(
    response: Response<ApiResponse<LoginResponse>>,
    errorCode: String?,
    refreshRejected: Boolean,
    state: AuthState.PinLogin,
    errorMsg: String?,
) = routePinLoginRejection(response, errorCode, refreshRejected, this, state, errorMsg)
