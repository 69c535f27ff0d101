package me.jalvavia.ui.auth.compose

import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.auth.LoginResponse
import retrofit2.Response

/**
 * Sets EmailPassword error state from an HTTP error response, keeping the typed email.
 * A 5xx is a server-side failure (not rejected credentials) → [LoginFailure.UNAVAILABLE].
 */
internal fun AuthViewModel.showDirectLoginRejected(
    errorMsg: String,
    response: Response<ApiResponse<LoginResponse>>,
) {
    // Codes 500 and above mark the server unavailable. Lower codes leave failure null, so only the
    // message reports the rejection.
    _authState.value = AuthState.EmailPassword(
        error = errorMsg,
        email = typedEmail,
        failure = if (response.code() >= 500) LoginFailure.UNAVAILABLE else null
    )
}
