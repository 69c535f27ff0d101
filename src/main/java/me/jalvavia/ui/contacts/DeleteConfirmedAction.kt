package me.jalvavia.ui.contacts

import androidx.compose.runtime.MutableState

/** Closes the delete confirmation and reports the deletion. */
internal class DeleteConfirmedAction(
    private val onDeleted: () -> Unit,
    private val confirmDelete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Cleared before onDeleted runs, so the dialog closes first.
        confirmDelete.value = false
        onDeleted()
    }
}
