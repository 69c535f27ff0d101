package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

/** Sink that just writes the mapped status into the dialog's rowStatus slot. */
internal class RowStatusCollector(
    private val rowStatus: MutableState<String?>,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Each emission overwrites the slot, so a null value clears the shown status.
        rowStatus.value = value
    }
}
