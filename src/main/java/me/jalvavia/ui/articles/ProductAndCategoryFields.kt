/*
 * Renders the article form's product type, category and VAT group fields. It reads values from
 * ArticleFormUiState and sends the user's choices to ArticleFormViewModel. Tapping the category
 * field opens nothing itself: it only sets the caller's pickingCategory flag to true. The VAT
 * column registers vatView so the caller can scroll that field into view.
 */
package me.jalvavia.ui.articles

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.data.model.article.ProductType
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.FieldLabel
import me.jalvavia.ui.common.OptionItem
import me.jalvavia.ui.common.OptionSelector
import me.jalvavia.ui.common.PickerField
import me.jalvavia.util.pluralMe

/** Product type + Category picker. */
@Composable
internal fun ColumnScope.ProductAndCategoryFields(
    state: ArticleFormUiState,
    locked: Boolean,
    viewModel: ArticleFormViewModel,
    pickingCategory: MutableState<Boolean>,
) {
    // The options come from every ProductType entry, each coloured by productTypeAccent. When
    // locked is true, only onSelect is blocked: the selector is still drawn and still shows the
    // current selection.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FieldLabel("Tip proizvoda")
        OptionSelector(
            options = ProductType.entries.map { pt ->
                OptionItem(value = pt, label = pt.displayName, accent = productTypeAccent(pt))
            },
            selected = state.selectedProductType,
            onSelect = { if (!locked) viewModel.updateProductType(it) },
            height = 42.dp,
        )
    }

    // catLabel is null when no category is selected, so PickerField shows its placeholder. When an
    // id is set but is not found in state.categories, it shows "…".
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FieldLabel("Kategorija")
        // "…" while the selected category is not among the loaded ones
        val catLabel = state.selectedCategoryId?.let { id ->
            state.categories.find { it.id == id }?.name ?: "…"
        }
        // remember keeps one onClick lambda across recompositions, so PickerField is not handed a
        // new callback every time.
        PickerField(
            value = catLabel,
            placeholder = "Bez kategorije",
            onClick = remember { { pickingCategory.value = true } },
            leadingIcon = AppIcons.expandMore,
            isEnabled = !locked,
        )
        // Shown only when the article started in more than one category. For example, a count of 3
        // prints 3, then the form pluralMe picks for 3, then a warning that saving keeps only the
        // chosen category.
        if (state.originalCategoryCount > 1) {
            Text(
                text = "Artikal je u ${state.originalCategoryCount} " +
                    pluralMe(state.originalCategoryCount, "kategoriji", "kategorije", "kategorija") +
                    "; nakon čuvanja ostaje samo izabrana.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
    }
}

/** VAT group picker. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun VatFieldContent(
    m: Modifier,
    state: ArticleFormUiState,
    viewModel: ArticleFormViewModel,
    vatView: androidx.compose.foundation.relocation.BringIntoViewRequester,
) {
    // The caller's modifier m is extended with vatView, so calling bringIntoView on it scrolls
    // this column into view.
    Column(
        modifier = m.bringIntoViewRequester(vatView),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        FieldLabel("PDV", required = true)
        // A null choice from VatPicker is dropped, so the picker cannot clear the selected group.
        // The error look depends only on vatGroupError being non-null.
        VatPicker(
            vatGroups = state.vatGroups,
            selectedId = state.selectedVatGroupId,
            isError = state.vatGroupError != null,
            onSelect = { it?.let(viewModel::updateVatGroup) },
        )
    }
}
