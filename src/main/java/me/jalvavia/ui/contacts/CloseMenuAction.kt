package me.jalvavia.ui.contacts

import androidx.compose.runtime.MutableState

internal class CloseMenuAction(private val menuOpen: MutableState<Boolean>) : () -> Unit {
    /**
     * Same call as OpenMenuAction, with false instead of true.
     */
    override fun invoke() {
        `ContactDetailScreen$lambda$6`(menuOpen, false)
    }
}
