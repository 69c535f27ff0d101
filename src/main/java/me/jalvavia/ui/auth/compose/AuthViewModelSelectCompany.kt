package me.jalvavia.ui.auth.compose

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.auth.Company
import me.jalvavia.data.model.auth.LoginResponse
import me.jalvavia.data.model.auth.SwitchCompanyRequest
import me.jalvavia.util.log.FileLogger

/**
 * Switches the session to [company]. On success the returned session is
 * persisted pre-app and the app moves on; when the switch is rejected or
 * fails, the company list is reloaded.
 */
internal suspend fun AuthViewModel.selectCompanyWork(
    company: Company
) {
    // Loading is set before the request, so the state check after success always finds a state it
    // may replace, even when entered from another screen.
    withContext(Dispatchers.Main) { _authState.value = AuthState.Loading }

    // A missing schema name is sent as an empty string, not skipped.
    val request = SwitchCompanyRequest(schemaName = company.schemaName ?: "")

    try {
        // execute() blocks the calling thread, so every state write here is wrapped in
        // withContext(Dispatchers.Main).
        val response = authService.switchCompany(request).execute()
        if (response.isSuccessful && response.body() != null) {
            val body = response.body()!!
            val loginData = body.data
            // The session is saved before the app state changes, so it is stored by the time
            // bootstrapApp() runs.
            sessionManager.savePreAppSession(loginData, SessionManager.PreAppSource.LOGIN)

            withContext(Dispatchers.Main) {
                // The company's session is in place: go on to its terminals.
                bootstrapApp()
            }
        } else {
            // The selected company can't be switched to. Re-pull the company
            // list to get the current status instead of leaving the user stuck
            // on a stale, now-rejected picker.
            FileLogger.w(
                "AuthViewModel",
                "switchCompany rejected — reloading the company list (http=${response.code()})"
            )
            withContext(Dispatchers.Main) {
                fetchCompanies()
            }
        }
    } catch (e: Exception) {
        // Log what went wrong on the switch call so a stuck picker is
        // diagnosable post-hoc.
        FileLogger.w(
            "AuthViewModel",
            "switchCompany network error — reloading the company list (${e.javaClass.simpleName})"
        )
        withContext(Dispatchers.Main) {
            fetchCompanies()
        }
    }
}
