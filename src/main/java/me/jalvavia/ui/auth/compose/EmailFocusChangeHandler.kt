/*
 * Mirrors the email field's focus into shared state, setting it true on focus and false when focus
 * leaves.
 */
package me.jalvavia.ui.auth.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class EmailFocusChangeHandler(
    private val emailFocused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        emailFocused.value = state.isFocused
    }
}
