package me.jalvavia.ui.lezaljke

import me.jalvavia.data.model.table.TableStatus

/**
 * A line of chairs, keyed by [chairRowKey] (the leading letters of "D5" are "D").
 *
 * @property key the row key; `null` collects the chairs that name no row.
 */
data class ChairRow(val key: String?, val chairs: List<TableStatus>) {
    /** True when any chair carries a non-blank [TableStatus.gridRow]. */
    val fromGridRow: Boolean get() = chairs.any { !it.gridRow.isNullOrBlank() }
}
