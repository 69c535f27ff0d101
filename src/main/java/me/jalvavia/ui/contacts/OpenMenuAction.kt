package me.jalvavia.ui.contacts

import androidx.compose.runtime.MutableState

internal class OpenMenuAction(private val menuOpen: MutableState<Boolean>) : () -> Unit {
    /**
     * Sets menuOpen to true; CloseMenuAction sets it to false.
     */
    override fun invoke() {
        menuOpen.value = true
    }
}
