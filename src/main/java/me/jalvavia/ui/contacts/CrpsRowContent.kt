/*
 * Draws the CRPS prefill row from the form state, read during composition so that changes
 * recompose it, with undo, reapply and retry actions that share one view model.
 */
package me.jalvavia.ui.contacts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** CRPS prefill row of the contact form. */
internal class CrpsRowContent(
    private val viewModel: ContactFormViewModel,
    private val uiState: State<ContactFormUiState>,
) {
    @Composable
    operator fun invoke() {
        CrpsPrefillRow(
            uiState.value,
            UndoCrpsPrefillAction(viewModel),
            ReapplyCrpsPrefillAction(viewModel),
            RetryCrpsLookupAction(viewModel),
        )
    }
}
