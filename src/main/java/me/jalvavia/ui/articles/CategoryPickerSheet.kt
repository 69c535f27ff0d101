package me.jalvavia.ui.articles

import androidx.compose.runtime.Composable
import me.jalvavia.data.model.article.Category
import me.jalvavia.ui.settings.ChoiceSheet
import me.jalvavia.util.NameOrder

/**
 * Category choice: "Bez kategorije" and the categories by name; the filter sheet also offers all
 * categories.
 */
@Composable
internal fun CategoryPickerSheet(
    categories: List<Category>,
    selected: CategoryPick,
    onSelect: (CategoryPick) -> Unit,
    onDismiss: () -> Unit,
    subtitle: String? = null,
    filterMode: Boolean = false,
) {
    val all = if (filterMode) listOf<Pair<CategoryPick, String>>(CategoryPick.All to "Sve kategorije") else emptyList()
    ChoiceSheet(
        title = listOfNotNull("Kategorija", subtitle).joinToString(" · "),
        options = all + (CategoryPick.None to "Bez kategorije") +
            categories.sortedWith(NameOrder.by(CategoryNameSelector)).map { CategoryPick.One(it.id) to it.name },
        selected = selected,
        onSelect = onSelect,
        onDismiss = onDismiss,
    )
}
