/*
 * Keyboard action handler that moves focus to the password field through its FocusRequester and
 * ignores the action scope.
 */
package me.jalvavia.ui.auth.compose

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusRequester

internal class RequestPasswordFocusHandler(
    private val passwordFocus: FocusRequester,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        passwordFocus.requestFocus()
    }
}
