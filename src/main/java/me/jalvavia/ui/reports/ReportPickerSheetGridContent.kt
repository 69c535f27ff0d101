package me.jalvavia.ui.reports

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items

// Section headers span the whole row; picker rows take a single cell.
private val entrySpanSelector: LazyGridItemSpanScope.(SheetEntry) -> GridItemSpan =
    { entry -> if (entry is SheetEntry.Header) GridItemSpan(maxLineSpan) else GridItemSpan(1) }

/**
 * Header keys carry a "section_" prefix so they stay apart from row ids; lazy grid keys must be
 * unique across all cells.
 */
private val entryKeySelector: (SheetEntry) -> Any =
    { entry ->
        when (entry) {
            is SheetEntry.Header -> "section_${entry.label}"
            is SheetEntry.Item -> entry.row.key
        }
    }

private val noRowsSpan: LazyGridItemSpanScope.() -> GridItemSpan =
    { GridItemSpan(maxLineSpan) }

// Grid content of the report picker sheet: one cell per entry, plus an
// empty-state cell when there are no rows and no search is running.
class ReportPickerSheetGridContent(
    private val entries: List<SheetEntry>,
    private val rows: List<PickerRow>,
    private val searching: Boolean,
    private val compact: Boolean,
    private val query: String,
) : (LazyGridScope) -> Unit {
    override fun invoke(grid: LazyGridScope) {
        grid.items(
            entries,
            key = entryKeySelector,
            span = entrySpanSelector,
        ) { entry ->
            when (entry) {
                is SheetEntry.Header -> SectionHeader(entry.label)
                is SheetEntry.Item -> PickRow(entry.row, compact)
            }
        }
        // Checks rows, not entries. While a search runs, an empty result shows no empty-state
        // cell.
        if (rows.isEmpty() && !searching) {
            // The fixed key "none" must not equal any row id.
            grid.item(key = "none", span = noRowsSpan) {
                NoReportsFound(query)
            }
        }
    }

}
