/*
 * Renders the street-and-number input, bound to the form state's street value, and sends each edit
 * to the view model as the street field.
 */
package me.jalvavia.ui.contacts

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction

import me.jalvavia.data.model.CrpsField
import me.jalvavia.ui.common.LabeledTextField

/**
 * The highlight colour comes from crpsHighlight for the street field, and the keyboard keeps its
 * default type, with Done running the caller's doneSaves.
 */
@Composable
internal fun ContactFormStreetField(uiState: State<ContactFormUiState>, viewModel: ContactFormViewModel, doneSaves: KeyboardActions, modifier: Modifier) = LabeledTextField(
    label = "Ulica i broj",
    value = uiState.value.street,
    onValueChange = { viewModel.updateField(ContactField.STREET, it) },
    modifier = modifier,
    placeholder = "npr. Njegoševa 12",
    highlightColor = crpsHighlight(uiState.value, CrpsField.STREET),
    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
    keyboardActions = doneSaves,
)
