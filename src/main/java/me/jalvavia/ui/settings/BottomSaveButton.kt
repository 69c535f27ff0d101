/*
 * Builds a column-scoped composable slot with the primary save button, which shows loading while
 * the state is saving and otherwise saves dirty edits or navigates back.
 */
package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import me.jalvavia.ui.common.PrimaryActionButton

internal fun BottomSaveButton(viewModel: CompanySettingsViewModel, onNavigateBack: Function0<Unit>, state: State<CompanySettingsUiState>): @Composable ColumnScope.() -> Unit = {
    PrimaryActionButton(text = "Sačuvaj", onClick = SaveOrNavigateBackAction(viewModel, onNavigateBack, state), isLoading = state.value.isSaving)
}
