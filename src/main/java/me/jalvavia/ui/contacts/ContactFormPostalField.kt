/*
 * Renders the postal code input, bound to the form state's postalCode and updated through the view
 * model on each edit.
 */
package me.jalvavia.ui.contacts

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

import me.jalvavia.ui.common.LabeledTextField

/**
 * A number keyboard is requested and Done runs the caller's doneSaves; unlike the phone and street
 * fields, no highlight colour is passed here.
 */
@Composable
internal fun ContactFormPostalField(uiState: State<ContactFormUiState>, viewModel: ContactFormViewModel, doneSaves: KeyboardActions, modifier: Modifier) = LabeledTextField(
    label = "Poštanski broj",
    value = uiState.value.postalCode,
    onValueChange = { viewModel.updateField(ContactField.POSTAL_CODE, it) },
    modifier = modifier,
    placeholder = "npr. 81000",
    keyboardOptions = KeyboardOptions(
        keyboardType = KeyboardType.Number,
        imeAction = ImeAction.Done,
    ),
    keyboardActions = doneSaves,
)
