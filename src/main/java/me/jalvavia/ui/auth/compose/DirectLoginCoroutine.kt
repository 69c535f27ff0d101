/*
 * Performs a direct login for one terminal. It shows loading on the main thread and sends a single
 * blocking request capped at ten seconds. On success it saves the session for that terminal, then
 * provisions and shows success. An HTTP rejection and a thrown exception each lead to their own UI
 * state, also set on the main thread.
 */
package me.jalvavia.ui.auth.compose

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.jalvavia.data.model.Terminal
import me.jalvavia.data.model.auth.DirectLoginRequest
import me.jalvavia.util.AuthErrorHandler
import me.jalvavia.util.NetworkErrorHandler
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.observability.ApprovalObservability

internal suspend fun AuthViewModel.performDirectLoginWork(terminal: Terminal) {
    withContext(Dispatchers.Main) {
        showDirectLoginLoading()
    }

    val request = DirectLoginRequest(terminal.id)

    try {
        val call = authService.directLogin(request)

        // The timeout covers the whole call and must be set before execute to apply.
        call.timeout().timeout(10, TimeUnit.SECONDS)

        val response = call.execute()

        // A successful status with no body is handled as a rejection by the else branch.
        if (response.isSuccessful && response.body() != null) {
            val loginData = response.body()!!.data

            // Save session and config
            sessionManager.saveAppSession(loginData, terminal.id)

            triggerProvisioningIfNeeded()

            withContext(Dispatchers.Main) {
                showDirectLoginSuccess()
            }

            // Reported only after the session is saved and the UI has been updated;
            // HTTP rejection and network errors do not report.
            ApprovalObservability.report("direct-784")
        } else {
            val errorMessage = AuthErrorHandler.getErrorMessage(getApplication(), response)
            FileLogger.w(
                "AuthViewModel",
                "directLogin rejected \u2014 back to email/password " +
                    "(http=${response.code()}, terminalId=${terminal.id})"
            )
            withContext(Dispatchers.Main) {
                showDirectLoginRejected(errorMessage, response)
            }
        }
    } catch (e: Exception) {
        // Any exception from the try block lands here, including timeouts and failures while
        // saving the session or provisioning.
        FileLogger.w(
            "AuthViewModel",
            "directLogin network error \u2014 back to email/password " +
                "(terminalId=${terminal.id}, ${e.javaClass.simpleName})"
        )
        val networkError = NetworkErrorHandler.parseException(e)
        withContext(Dispatchers.Main) {
            showDirectLoginNetworkError(networkError)
        }
    }
}
