package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.lazy.LazyListState
import me.jalvavia.data.model.article.Category

/**
 * Scrolls to the column holding the selected category when that column lies at or past
 * [rowColumns] and is not fully visible in the viewport.
 */
internal suspend fun scrollToSelectedCategory(
    columns: List<List<Category>>,
    rowColumns: Int,
    listState: LazyListState,
    selectedCategory: Category?
) {
    // A null selection, no matching column, or a match before rowColumns returns without
    // scrolling.
    val columnIndex = columns.indexOfFirst { column ->
        column.any { selectedCategory != null && it.id == selectedCategory.id }
    }.takeIf { it >= rowColumns } ?: return
    val layout = listState.layoutInfo
    // A partly clipped column counts as not visible, so it is scrolled to.
    val columnVisible = layout.visibleItemsInfo.any { item ->
        item.index == columnIndex &&
            item.offset >= layout.viewportStartOffset &&
            item.offset + item.size <= layout.viewportEndOffset
    }
    if (!columnVisible) listState.scrollToItem(columnIndex)
}
