/*
 * Renders the phone number input: it reads the phone from the current form state, writes each edit
 * back through the view model and opens the phone keyboard.
 */
package me.jalvavia.ui.contacts

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

import me.jalvavia.data.model.CrpsField
import me.jalvavia.ui.common.LabeledTextField

/**
 * The Done key runs the caller's doneSaves actions, and the highlight colour comes from
 * crpsHighlight for the phone field, using the same state snapshot as the value.
 */
@Composable
internal fun ContactFormPhoneField(uiState: State<ContactFormUiState>, viewModel: ContactFormViewModel, doneSaves: KeyboardActions, modifier: Modifier) = LabeledTextField(
    label = "Telefon",
    value = uiState.value.phone,
    onValueChange = { viewModel.updateField(ContactField.PHONE, it) },
    modifier = modifier,
    placeholder = "npr. +382 67 123 456",
    keyboardOptions = KeyboardOptions(
        keyboardType = KeyboardType.Phone,
        imeAction = ImeAction.Done,
    ),
    keyboardActions = doneSaves,
    highlightColor = crpsHighlight(uiState.value, CrpsField.PHONE),
)
