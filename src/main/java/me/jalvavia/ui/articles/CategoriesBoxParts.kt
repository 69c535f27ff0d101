package me.jalvavia.ui.articles

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.jalvavia.data.model.article.Category
import me.jalvavia.data.model.article.CategoryType
import me.jalvavia.ui.common.GroupedRowsSkeleton

// The parts CategoriesBoxContent lays out: skeleton, error row, group header and the row actions.

@Composable
internal fun skeletonContent(gutter: Dp) =
    GroupedRowsSkeleton(6, Modifier.padding(start = gutter, top = 10.dp, end = gutter), rowHeight = 52.dp, secondLine = false)

@Composable
internal fun CategoriesErrorRow(message: String, viewModel: CategoriesViewModel) =
    InlineError(message, onClose = { viewModel.clearError() })

@Composable
internal fun CategorySectionHeader(type: CategoryType, categories: List<Category>) = GroupHeader(type, categories.size)

internal fun categoriesRetryAction(viewModel: CategoriesViewModel): () -> Unit = { viewModel.loadCategories() }

internal fun categoriesAddAction(editing: MutableState<CategoryEdit?>): () -> Unit = { editing.value = CategoryEdit.New }

internal fun categoryEditAction(category: Category, editing: MutableState<CategoryEdit?>): () -> Unit =
    { editing.value = CategoryEdit.Existing(category) }

/** Closing the category sheet is ignored while saving; with unsaved input it first asks to discard. */
internal fun categoryEditSheetRequestClose(
    saving: Boolean,
    dirty: Boolean,
    onDismiss: () -> Unit,
    askDiscard: MutableState<Boolean>,
) {
    if (saving) return
    if (dirty) askDiscard.value = true else onDismiss()
}
