/*
 * No-argument callback that closes editing by setting the shared state to null.
 */
package me.jalvavia.ui.articles

import androidx.compose.runtime.MutableState

internal class ClearEditingAction2(
    private val editing: MutableState<CategoryEdit?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = null
    }
}
