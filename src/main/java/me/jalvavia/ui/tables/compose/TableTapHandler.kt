package me.jalvavia.ui.tables.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import me.jalvavia.data.model.table.TableStatus

/**
 * Tap handler for a table tile. Routes the tap through [handleTap] with the
 * current transfer mode and ready count, and stores the table chosen as a
 * user-transfer target.
 */
internal class TableTapHandler(
    private val currentUserId: Int,
    private val viewModel: TablesViewModel,
    private val onOpenTable: (TableStatus) -> Unit,
    private val transferMode: State<TablesViewModel.TransferMode>,
    private val tableReadyCounts: State<Map<Int, Int>>,
    private val userTransferTarget: MutableState<TableStatus?>,
) : (TableStatus) -> Unit {
    override fun invoke(table: TableStatus) {
        // Mode and ready count are read at tap time, not when the handler is built, so every tap
        // sees the current transfer state. A table with no count entry counts as 0 ready.
        handleTap(
            table = table,
            transferMode = transferMode.value,
            currentUserId = currentUserId,
            readyCount = tableReadyCounts.value[table.id] ?: 0,
            viewModel = viewModel,
            onOpenTable = onOpenTable,
            onPickUserTransfer = { target -> userTransferTarget.value = target },
        )
    }
}
