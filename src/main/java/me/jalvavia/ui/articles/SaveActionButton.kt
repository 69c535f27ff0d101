/*
 * Renders the form's primary save button. Taps go through SaveOrNavigateBack, and the loading
 * display follows the state's isSaving flag.
 */
package me.jalvavia.ui.articles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import me.jalvavia.R
import me.jalvavia.ui.common.PrimaryActionButton

@Composable
internal fun RowScope.SaveActionButton(
    busy: Boolean,
    uiState: State<ArticleFormUiState>,
    viewModel: ArticleFormViewModel,
    dirty: Boolean,
    onNavigateBack: () -> Unit
) {
    PrimaryActionButton(
        text = stringResource(R.string.save),
        onClick = SaveOrNavigateBack(viewModel, dirty, onNavigateBack),
        enabled = !busy,
        isLoading = uiState.value.isSaving
    )
}
