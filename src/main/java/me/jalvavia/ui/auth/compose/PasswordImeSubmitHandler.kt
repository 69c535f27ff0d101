/*
 * Handles the password field's keyboard action. It submits when allowed, and otherwise moves focus
 * to the email field if that field is blank.
 */
package me.jalvavia.ui.auth.compose

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class PasswordImeSubmitHandler(
    private val canSubmit: Boolean,
    private val submit: () -> Unit,
    private val emailFocus: FocusRequester,
    private val email: MutableState<String>,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        // canSubmit is fixed when the handler is built. If neither branch applies, the action does
        // nothing.
        if (canSubmit) {
            submit()
        } else if (email.value.isBlank()) {
            emailFocus.requestFocus()
        }
    }
}
