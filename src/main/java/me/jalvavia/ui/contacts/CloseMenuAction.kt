package me.jalvavia.ui.contacts

import androidx.compose.runtime.MutableState

internal class CloseMenuAction(private val menuOpen: MutableState<Boolean>) : () -> Unit {
    /**
     * Same as OpenMenuAction, with false instead of true.
     */
    override fun invoke() {
        menuOpen.value = false
    }
}
