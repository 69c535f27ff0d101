package me.jalvavia.ui.main.compose

import androidx.compose.runtime.MutableState

/** Sets the flag that shows support. */
internal class ShowSupportAction(
    private val showSupport: MutableState<Boolean>,
) : () -> Unit {
    /**
     * This only sets the flag to true and never clears it.
     */
    override fun invoke() {
        showSupport.value = true
    }
}
