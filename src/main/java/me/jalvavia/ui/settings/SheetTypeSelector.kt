/*
 * Callback that sets the shared sheet key to "type", replacing any earlier value.
 */
package me.jalvavia.ui.settings

import androidx.compose.runtime.MutableState

internal class SheetTypeSelector(private val sheet: MutableState<String?>) : () -> Unit {
    override fun invoke() { sheet.value = "type" }
}
