/*
 * Shows the form's heading: the edit-article string when the view model is in edit mode, and the
 * new-article string otherwise.
 */
package me.jalvavia.ui.articles

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import me.jalvavia.R

@Composable
internal fun ArticleTitleText(
    viewModel: ArticleFormViewModel
) {
    Text(
        if (viewModel.isEditMode) {
            stringResource(R.string.article_edit)
        } else {
            stringResource(R.string.article_new)
        }
    )
}
