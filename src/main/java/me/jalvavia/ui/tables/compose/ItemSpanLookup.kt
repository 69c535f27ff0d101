/*
 * Turns a per-table span function into the index-based span callback a lazy grid needs, resolving
 * each index through the held list.
 */
package me.jalvavia.ui.tables.compose

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import me.jalvavia.data.model.table.TableStatus

private class ItemSpanLookup(
    private val span: (LazyGridItemSpanScope, TableStatus) -> GridItemSpan,
    private val items: List<TableStatus>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
