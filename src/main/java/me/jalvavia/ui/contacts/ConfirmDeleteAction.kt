package me.jalvavia.ui.contacts

import androidx.compose.runtime.MutableState

internal class ConfirmDeleteAction(private val menuOpen: MutableState<Boolean>, private val confirmDelete: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // One click makes two calls: menuOpen gets false, then confirmDelete gets true.
        `ContactDetailScreen$lambda$6`(menuOpen, false)
        `ContactDetailScreen$lambda$3`(confirmDelete, true)
    }
}
