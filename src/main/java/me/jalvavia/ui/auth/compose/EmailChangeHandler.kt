/*
 * Stores each new email text and clears any credentials error, so a stale error disappears once
 * the user edits.
 */
package me.jalvavia.ui.auth.compose

import androidx.compose.runtime.MutableState

internal class EmailChangeHandler(
    private val email: MutableState<String>,
    private val credentialsError: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        email.value = value
        credentialsError.value = null
    }
}
