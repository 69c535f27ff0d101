/*
 * Menu item click handler that first closes the dropdown, then raises the confirmDelete flag; the
 * caller owns both Compose states.
 */
package me.jalvavia.ui.contacts

import androidx.compose.runtime.MutableState

internal class ConfirmDeleteAction(private val menuOpen: MutableState<Boolean>, private val confirmDelete: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        confirmDelete.value = true
    }
}
