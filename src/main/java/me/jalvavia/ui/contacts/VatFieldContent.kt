/*
 * Draws the secondary VAT number input. Each composition reads secondaryVatNumber from uiState,
 * and every edit goes through VatFieldChange to the view model, which supplies the next shown
 * value.
 */
package me.jalvavia.ui.contacts

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.ImeAction
import me.jalvavia.ui.common.LabeledTextField

/** Secondary VAT number field; Done on the keyboard saves the form. */
internal class VatFieldContent(
    val doneSaves: KeyboardActions,
    val uiState: State<ContactFormUiState>,
    val viewModel: ContactFormViewModel,
) : @Composable ((androidx.compose.ui.Modifier) -> Unit) {
    @Composable override fun invoke(m: androidx.compose.ui.Modifier) {
        // Unlike the tax card field, this one sets no placeholder or capitalization; only the IME
        // action is set. The trailing info content comes from
        // ContactFormScreenLambdas.vatNumberInfo.
        LabeledTextField(
            label = "PDV broj",
            value = uiState.value.secondaryVatNumber,
            onValueChange = VatFieldChange(viewModel),
            modifier = m,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = doneSaves,
            trailingContent = ContactFormScreenLambdas.vatNumberInfo,
        )
    }
}
