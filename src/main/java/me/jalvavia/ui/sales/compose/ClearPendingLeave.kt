package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableState

/** Dismisses the leave guard: clears the pending leave action and stays in the cart. */
internal class ClearPendingLeave(
    private val pendingLeave: MutableState<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        // Only drops the stored action without running it, so the cart stays open.
        pendingLeave.value = null
    }
}
