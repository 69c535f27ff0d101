/*
 * Renders the form's primary button inside a column, and ContactFormSaveAction decides whether a
 * tap leaves or saves.
 */
package me.jalvavia.ui.contacts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import me.jalvavia.ui.common.PrimaryActionButton

@Composable
private fun ColumnScope.ContactFormBottomActions(
    viewModel: ContactFormViewModel,
    dirty: Boolean,
    onBack: () -> Unit,
    attemptSave: () -> Any,
    uiState: State<ContactFormUiState>,
) {
    // A buyer edit gets its own label, and isSaving is read from the current state value.
    PrimaryActionButton(
        if (viewModel.isBuyerEdit) "Sačuvaj izmjene" else "Sačuvaj",
        ContactFormSaveAction(viewModel, dirty, onBack, attemptSave),
        isSaving = uiState.value.isSaving,
    )
}
