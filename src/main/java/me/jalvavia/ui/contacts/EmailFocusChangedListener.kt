/*
 * Copies focus changes into the shared email-focused flag. hasFocus is also true when a child of
 * the field holds focus.
 */
package me.jalvavia.ui.contacts

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class EmailFocusChangedListener(
    private val emailFocused: MutableState<Boolean>,
) : Function1<FocusState, Unit> {
    override fun invoke(state: FocusState) {
        emailFocused.value = state.hasFocus
    }
}
