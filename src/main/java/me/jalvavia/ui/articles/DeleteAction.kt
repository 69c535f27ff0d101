/*
 * Adds a delete icon to a toolbar row. The icon appears only while editing an unlocked article
 * whose loaded original exists. Tapping it does not delete anything. It only sets the shared
 * confirmDelete flag to true through RequestConfirmDelete.
 */
package me.jalvavia.ui.articles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import me.jalvavia.R
import me.jalvavia.ui.common.AppIcons

@Composable
internal fun RowScope.DeleteAction(
    viewModel: ArticleFormViewModel,
    locked: Boolean,
    busy: Boolean,
    uiState: State<ArticleFormUiState>,
    confirmDelete: MutableState<Boolean>
) {
    // All four conditions must hold. A null original hides the button even in edit mode, as does
    // an ongoing load.
    if (
        viewModel.isEditMode && !locked && !uiState.value.isLoading &&
        uiState.value.original != null
    ) {
        IconButton(
            onClick = remember { RequestConfirmDelete(confirmDelete) },
            enabled = !busy
        ) {
            Icon(
                AppIcons.delete,
                contentDescription = stringResource(R.string.delete)
            )
        }
    }
}
