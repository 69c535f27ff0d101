/*
 * Draws the tax card number input. Each composition reads the current taxCardNumber from uiState,
 * and every edit goes through TaxCardFieldChange to the view model, whose updated state becomes
 * the shown value.
 */
package me.jalvavia.ui.contacts

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import me.jalvavia.ui.common.LabeledTextField

/** Tax card number field; Done on the keyboard saves the form. */
internal class TaxCardFieldContent(
    val doneSaves: KeyboardActions,
    val uiState: State<ContactFormUiState>,
    val viewModel: ContactFormViewModel,
) : @Composable ((androidx.compose.ui.Modifier) -> Unit) {
    @Composable override fun invoke(m: androidx.compose.ui.Modifier) {
        // KeyboardCapitalization.Characters is only a hint to the soft keyboard, so lower-case
        // text can still reach the view model. The caller's doneSaves runs on the Done action.
        LabeledTextField(
            label = "Diplomatska kartica",
            value = uiState.value.taxCardNumber,
            onValueChange = TaxCardFieldChange(viewModel),
            modifier = m,
            placeholder = "npr. 123-45-6789",
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = doneSaves,
            trailingContent = ContactFormScreenLambdas.taxCardInfo,
        )
    }
}
