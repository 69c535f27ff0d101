/*
 * Selects a terminal. It sets Loading on the main thread and sends one blocking request capped at
 * ten seconds. On a successful response with a body it saves the session, starts provisioning and
 * sets Success. Unlike the direct login work, neither a rejection nor an exception sets an error
 * state; both log and fetch the terminal list again.
 */
package me.jalvavia.ui.auth.compose

import android.util.Log

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.jalvavia.data.model.Terminal
import me.jalvavia.data.model.auth.SelectTerminalRequest
import me.jalvavia.util.AuthErrorHandler
import me.jalvavia.util.NetworkErrorHandler
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.observability.ApprovalObservability

internal suspend fun AuthViewModel.performSelectTerminalWork(terminal: Terminal) {
    withContext(Dispatchers.Main) {
        _authState.value = AuthState.Loading
    }

    val request = SelectTerminalRequest(terminal.id)

    try {
        val call = authService.selectTerminal(request)

        // The ten-second limit spans the whole call and is set before execute so it applies.
        call.timeout().timeout(10, TimeUnit.SECONDS)

        val response = call.execute()

        if (response.isSuccessful && response.body() != null) {
            val loginData = response.body()!!.data

            // Save session and config
            sessionManager.saveAppSession(loginData, terminal.id)
            // Runs only after the session is saved; if it throws, the catch refetches terminals
            // instead of setting Success.
            triggerProvisioningIfNeeded()
            withContext(Dispatchers.Main) {
                _authState.value = AuthState.Success
            }
            // Reported only after the session is saved and the UI has been updated.
            ApprovalObservability.report("select-737")
        } else {
            val errorMessage = AuthErrorHandler.getErrorMessage(getApplication(), response)
            Log.e(
                "AuthViewModel",
                "selectTerminal failed: HTTP ${response.code()} - $errorMessage"
            )
            FileLogger.w(
                "AuthViewModel",
                "selectTerminal rejected \u2014 refetching terminals " +
                    "(http=${response.code()}, terminalId=${terminal.id})"
            )

            // Refetch terminals instead of showing an error
            withContext(Dispatchers.Main) {
                // errorMessage above is only logged; no error state is set on this path.
                fetchTerminals()
            }
        }

    } catch (e: Exception) {
        NetworkErrorHandler.parseException(e)
        Log.e("AuthViewModel", "selectTerminal exception", e)

        // On network error, also refetch terminals
        FileLogger.w(
            "AuthViewModel",
            "selectTerminal network error \u2014 refetching terminals " +
                "(terminalId=${terminal.id}, ${e.javaClass.simpleName})"
        )
        // Reached for any exception in the try block, such as a timeout, and followed by the same
        // refetch as a rejection.
        withContext(Dispatchers.Main) {
            fetchTerminals()
        }
    }
}
