/*
 * Renders the contact notes as a multi-line labeled text field, at least three lines tall, and
 * sends every edit to the view model as the notes field.
 */
package me.jalvavia.ui.contacts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import me.jalvavia.ui.common.LabeledTextField

@Composable
internal fun ContactFormNotesField(uiState: State<ContactFormUiState>, viewModel: ContactFormViewModel, modifier: Modifier) = LabeledTextField(
    label = "Napomena",
    value = uiState.value.notes,
    onValueChange = { viewModel.updateField(ContactField.NOTES, it) },
    modifier = modifier,
    singleLine = false,
    minLines = 3,
)
