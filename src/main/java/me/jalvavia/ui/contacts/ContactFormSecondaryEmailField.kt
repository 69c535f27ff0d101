/*
 * Renders the optional secondary email input and decides when its validation error is visible. The
 * caller owns the validity flag, the focus requester, the bring-into-view requester and the
 * mutable focus flag. This field only writes that flag when focus changes and reads it to decide
 * whether to show the error. The focus requester is attached to the inner text field, while
 * bring-into-view and focus tracking sit on the outer modifier.
 */
package me.jalvavia.ui.contacts

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

import me.jalvavia.ui.common.LabeledTextField

/**
 * The focus callback is remembered, so the modifier gets the same lambda instance across
 * recompositions; hasFocus is also true when a child of the field holds focus.
 */
@Composable
internal fun ContactFormSecondaryEmailField(
    uiState: State<ContactFormUiState>,
    viewModel: ContactFormViewModel,
    secondaryEmailInvalid: Boolean,
    doneSaves: KeyboardActions,
    secondaryEmailView: BringIntoViewRequester,
    secondaryEmailFocus: FocusRequester,
    secondaryEmailFocused: MutableState<Boolean>,
    modifier: Modifier,
) = LabeledTextField(
    label = "Dodatni email",
    value = uiState.value.secondaryEmail,
    onValueChange = { viewModel.updateField(ContactField.SECONDARY_EMAIL, it) },
    modifier = modifier
        .bringIntoViewRequester(secondaryEmailView)
        .onFocusChanged(remember<(FocusState) -> Unit> { { secondaryEmailFocused.value = it.hasFocus } }),
    placeholder = "npr. knjigovodstvo@firma.me",
    keyboardOptions = KeyboardOptions(
        keyboardType = KeyboardType.Email,
        imeAction = ImeAction.Done,
    ),
    keyboardActions = doneSaves,
    // The error is hidden while the field is being edited
    error = if (secondaryEmailInvalid && !secondaryEmailFocused.value) "Unesite ispravnu e-mail adresu." else null,
    textFieldModifier = Modifier.focusRequester(secondaryEmailFocus),
)
