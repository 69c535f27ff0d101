/*
 * Callback that writes "baud" into the shared sheet state, overwriting any previous key.
 */
package me.jalvavia.ui.settings

import androidx.compose.runtime.MutableState

internal class BaudSelector(private val sheet: MutableState<String?>) : () -> Unit {
    override fun invoke() { sheet.value = "baud" }
}
