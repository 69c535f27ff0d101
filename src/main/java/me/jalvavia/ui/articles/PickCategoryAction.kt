/*
 * Callable object that sets the shared pickingCategory state to true each time it is invoked.
 */
package me.jalvavia.ui.articles

import androidx.compose.runtime.MutableState

private class PickCategoryAction(private val pickingCategory: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        pickingCategory.value = true
    }
}
