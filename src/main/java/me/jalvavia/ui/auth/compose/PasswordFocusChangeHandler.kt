/*
 * Copies whether the password field is focused into the passwordFocused state on every focus
 * change.
 */
package me.jalvavia.ui.auth.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class PasswordFocusChangeHandler(
    private val passwordFocused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        passwordFocused.value = state.isFocused
    }
}
