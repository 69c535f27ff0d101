/*
 * Returns the login flow to email-and-password entry after a failed company fetch, keeping the
 * typed email.
 */
package me.jalvavia.ui.auth.compose

import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.auth.Company

import retrofit2.Response

/** Sets back to AuthState.EmailPassword with an error message */
internal suspend fun AuthViewModel.setCompaniesErrorState(response: Response<ApiResponse<List<Company>>>) {
    // Only status 500 or higher sets UNAVAILABLE; a 404, for example, leaves failure null.
    _authState.value = AuthState.EmailPassword(
        error = "Nije moguće učitati kompanije",
        email = typedEmail,
        failure = if (response.code() >= 500) LoginFailure.UNAVAILABLE else null,
    )
}
