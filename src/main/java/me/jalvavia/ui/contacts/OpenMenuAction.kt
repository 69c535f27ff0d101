package me.jalvavia.ui.contacts

import androidx.compose.runtime.MutableState

internal class OpenMenuAction(private val menuOpen: MutableState<Boolean>) : () -> Unit {
    /**
     * Passes menuOpen and true to `ContactDetailScreen$lambda$6`; CloseMenuAction passes false.
     */
    override fun invoke() {
        `ContactDetailScreen$lambda$6`(menuOpen, true)
    }
}
