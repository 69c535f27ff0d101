/*
 * Table events; a StatusChanged may name a section, list table ids, or carry neither.
 */
package me.jalvavia.data.sync

sealed class TablesEvent {
    data class StatusChanged(
        val sectionId: Int? = null,
        val tableIds: List<Int> = emptyList(),
    ) : TablesEvent()
}
