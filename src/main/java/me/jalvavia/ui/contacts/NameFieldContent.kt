/*
 * Renders the required name input, sending edits to the view model through NameChangeListener. It
 * reads the value, the CRPS highlight and the error from the current form state. The blank-field
 * error depends on showRequired, a MutableState supplied by the caller, so the message stays
 * hidden until that flag is set. The keyboard capitalizes words and offers a Next action.
 */
package me.jalvavia.ui.contacts

import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization

import me.jalvavia.data.model.CrpsField
import me.jalvavia.ui.common.LabeledTextField

/** Name field; required. */
internal class NameFieldContent(
    private val nameView: BringIntoViewRequester,
    private val nameFocus: FocusRequester,
    private val uiState: State<ContactFormUiState>,
    private val showRequired: MutableState<Boolean>,
    private val viewModel: ContactFormViewModel,
) {
    @Composable
    operator fun invoke(m: Modifier) {
        LabeledTextField(
            label = "Ime/Naziv",
            value = uiState.value.name,
            onValueChange = NameChangeListener(viewModel),
            modifier = m.bringIntoViewRequester(nameView),
            required = true,
            placeholder = "Naziv firme ili ime i prezime",
            errorText = "Ime/Naziv je obavezno polje."
                .takeIf {
                    // isBlank treats a whitespace-only name such as "   " as missing, so the error
                    // shows when showRequired is true. When showRequired is false, no error shows,
                    // even for an empty name.
                    showRequired.value && uiState.value.name.isBlank()
                },
            prefilledBy = crpsHighlight(uiState.value, CrpsField.NAME),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Next,
            ),
            modifier2 = Modifier.focusRequester(nameFocus),
        )
    }
}
