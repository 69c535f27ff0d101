/*
 * Plain holder of a table id and label, with optional section id and name.
 */
package me.jalvavia.data.model.table

data class TableModeContext(
    val tableId: Int,
    val tableLabel: String,
    val sectionId: Int? = null,
    val sectionName: String? = null
)
