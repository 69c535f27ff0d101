package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps a list index to the grid span of the item at that index.
public class GridItemSpanAt(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is passed on unchanged, so span can read values such as maxLineSpan. p2 must be a
     * valid index into items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, p2: Int): GridItemSpan {
        return span(scope, items[p2])
    }
}
