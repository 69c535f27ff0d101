/*
 * Stores each new password text and resets the credentials error to null, so an earlier failure
 * message no longer shows.
 */
package me.jalvavia.ui.auth.compose

import androidx.compose.runtime.MutableState

internal class PasswordChangeHandler(
    private val password: MutableState<String>,
    private val credentialsError: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        password.value = value
        credentialsError.value = null
    }
}
