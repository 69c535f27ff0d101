/*
 * A callback that sets the shared confirmDelete flag to true and does nothing else.
 */
package me.jalvavia.ui.articles

import androidx.compose.runtime.MutableState

internal class RequestConfirmDelete(
    private val confirmDelete: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = true
    }
}
