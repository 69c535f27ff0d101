/*
 * Click handler that stores the picked category type in shared Compose state, then selects that
 * type's first group.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableState
import me.jalvavia.data.model.article.Category
import me.jalvavia.data.model.article.CategoryType

internal class CategoryTypePickAction(
    private val type: CategoryType,
    private val typeGroups: List<Category>,
    private val onCategorySelect: (Category) -> Unit,
    private val pickedType: MutableState<CategoryType?>
) : () -> Unit {
    override fun invoke() {
        pickedType.value = type
        // With no groups, only the picked type changes.
        typeGroups.firstOrNull()?.let(onCategorySelect)
    }
}
