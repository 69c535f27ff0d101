/*
 * Callback that resets the shared user transfer target state to null, so readers see no target.
 */
package me.jalvavia.ui.tables.compose

import androidx.compose.runtime.MutableState
import me.jalvavia.data.model.table.TableStatus

private class ClearUserTransferTarget(
    private val userTransferTarget: MutableState<TableStatus?>,
) : () -> Unit {
    override fun invoke() {
        userTransferTarget.value = null
    }
}
