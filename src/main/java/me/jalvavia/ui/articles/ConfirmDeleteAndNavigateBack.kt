/*
 * A callback that closes the delete confirmation by setting the shared flag to false, and only
 * then runs the given back navigation.
 */
package me.jalvavia.ui.articles

import androidx.compose.runtime.MutableState

internal class ConfirmDeleteAndNavigateBack(
    private val onNavigateBack: () -> Unit,
    private val confirmDelete: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = false
        onNavigateBack()
    }
}
