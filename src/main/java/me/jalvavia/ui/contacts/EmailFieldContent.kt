/*
 * Renders the email input, sending edits to the view model through EmailChangeListener and
 * tracking focus in a shared MutableState through EmailFocusChangedListener. The error message
 * depends on that focus flag. It shows only when emailInvalid is true and the field is not
 * focused, so an invalid address is reported after focus leaves. The keyboard offers an email
 * layout and a Done action, which the supplied doneSaves handles.
 */
package me.jalvavia.ui.contacts

import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

import me.jalvavia.data.model.CrpsField
import me.jalvavia.ui.common.LabeledTextField

/** Email field; an invalid address is reported only while the field is not focused. */
internal class EmailFieldContent(
    private val emailView: BringIntoViewRequester,
    private val emailFocus: FocusRequester,
    private val doneSaves: KeyboardActions,
    private val uiState: State<ContactFormUiState>,
    private val emailInvalid: Boolean,
    private val emailFocused: MutableState<Boolean>,
    private val viewModel: ContactFormViewModel,
) {
    @Composable
    operator fun invoke(m: Modifier) {
        // Example: with emailInvalid true while the field holds focus, errorText is null. Once
        // focus leaves, the listener sets the flag to false and the next composition shows the
        // message.
        LabeledTextField(
            label = "Email",
            value = uiState.value.email,
            onValueChange = EmailChangeListener(viewModel),
            modifier = m.bringIntoViewRequester(emailView)
                .onFocusChanged(
                    remember {
                        // remember keeps one listener instance for this call site across
                        // recompositions, so onFocusChanged is not handed a new object on each
                        // pass.
                        EmailFocusChangedListener(emailFocused)
                    },
                ),
            placeholder = "npr. ime@firma.me",
            errorText = "Unesite ispravnu e-mail adresu.".takeIf { emailInvalid && !emailFocused.value },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = doneSaves,
            prefilledBy = crpsHighlight(uiState.value, CrpsField.EMAIL),
            modifier2 = Modifier.focusRequester(emailFocus),
        )
    }
}
