package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableState

/** Confirms the leave guard: clears the pending leave action, then runs [leave]. */
internal class ClearPendingLeaveAndLeave(
    private val pendingLeave: MutableState<(() -> Unit)?>,
    private val leave: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Cleared before leave() runs, so if leave() stores a new pending action, that action is
        // kept rather than wiped.
        pendingLeave.value = null
        leave()
    }
}
