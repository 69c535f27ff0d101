/*
 * One call clears the pending delete confirmation first, then the editing state, so both end up
 * null.
 */
package me.jalvavia.ui.articles

import androidx.compose.runtime.MutableState
import me.jalvavia.data.model.article.Category

internal class DismissDeleteAndEditAction(
    private val confirmDelete: MutableState<Category?>,
    private val editing: MutableState<CategoryEdit?>,
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = null
        editing.value = null
    }
}
