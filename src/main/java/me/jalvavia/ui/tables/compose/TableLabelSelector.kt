/*
 * Used where a function from a table to its label string is needed.
 */
package me.jalvavia.ui.tables.compose

import me.jalvavia.data.model.table.TableStatus

/**
 * Selects a table's label.
 */
internal object TableLabelSelector : Function1<TableStatus, String> {
    override fun invoke(table: TableStatus): String = table.label
}
