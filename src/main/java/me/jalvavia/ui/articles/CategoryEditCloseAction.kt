/*
 * Wraps categoryEditSheetRequestClose as a no-argument callback, passing the saving and dirty
 * flags fixed at construction.
 */
package me.jalvavia.ui.articles

import androidx.compose.runtime.MutableState

internal class CategoryEditCloseAction(
    private val saving: Boolean,
    private val dirty: Boolean,
    private val onDismiss: () -> Unit,
    private val askDiscard: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        categoryEditSheetRequestClose(saving, dirty, onDismiss, askDiscard)
    }
}
