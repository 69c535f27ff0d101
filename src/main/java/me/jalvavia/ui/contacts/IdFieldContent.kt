/*
 * Renders the required ID number input, sending edits to the view model. On every composition it
 * derives the hint, error, keyboard and trailing indicator from the current form state. The
 * identification type picks the hint and the keyboard, the CRPS lookup status picks the trailing
 * indicator, and showRequired gates the blank-field message. Unlike the name and email fields, it
 * passes no prefilledBy highlight.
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
import androidx.compose.ui.text.input.KeyboardType

import me.jalvavia.data.model.CrpsPrefillStatus
import me.jalvavia.data.model.IdentificationType
import me.jalvavia.ui.common.LabeledTextField

/**
 * ID number field; required, with the CRPS lookup status shown as trailing content.
 */
internal class IdFieldContent(
    private val idView: BringIntoViewRequester,
    private val idFocus: FocusRequester,
    private val uiState: State<ContactFormUiState>,
    private val showRequired: MutableState<Boolean>,
    private val viewModel: ContactFormViewModel,
) {
    @Composable
    operator fun invoke(m: Modifier) {
        LabeledTextField(
            label = "Identifikacioni broj",
            value = uiState.value.identificationNumber,
            onValueChange = IdChangeListener(viewModel),
            modifier = m.bringIntoViewRequester(idView),
            required = true,
            helperText = uiState.value.identificationType.takeIf {
                // Only JMBG and PIB get a digit-count hint. Any other identification type leaves
                // helperText null.
                it == IdentificationType.PIB ||
                    it == IdentificationType.JMBG
            }?.let {
                when (it) {
                    IdentificationType.JMBG -> "JMBG ima 13 cifara"
                    IdentificationType.PIB -> "PIB ima 8 ili 13 cifara"
                    else -> null
                }
            },
            errorText = idNumberLine(
                uiState.value.idNumberError,
                uiState.value.identificationNumber,
                uiState.value.taxCardNumber,
            ) ?: "Identifikacioni broj je obavezan."
                .takeIf {
                    // An idNumberLine result takes priority whenever it is non-null. Otherwise the
                    // required message appears only when showRequired is set and the number is
                    // blank. For example, showRequired true with "  " gives the required text,
                    // while showRequired false gives null.
                    showRequired.value && uiState.value.identificationNumber.isBlank()
                },
            keyboardOptions = KeyboardOptions(
                keyboardType = if (uiState.value.identificationType != IdentificationType.PIB &&
                    uiState.value.identificationType != IdentificationType.JMBG
                ) {
                    // Identification types other than PIB and JMBG get the text keyboard. Those
                    // two get the numeric one.
                    KeyboardType.Text
                } else {
                    KeyboardType.Number
                },
                imeAction = ImeAction.Next,
            ),
            trailingContent = when (uiState.value.crpsStatus) {
                // A pending lookup shows the spinner and a found record shows the found icon.
                // Every other status passes no trailing content.
                CrpsPrefillStatus.LOADING -> {
                    ContactFormScreenLambdas.lookupSpinner
                }

                CrpsPrefillStatus.FOUND -> {
                    ContactFormScreenLambdas.lookupFoundIcon
                }

                else -> {
                    null
                }
            },
            modifier2 = Modifier.focusRequester(idFocus),
        )
    }
}
