/*
 * Callback that writes "port" into the shared sheet state, overwriting whatever key it held.
 */
package me.jalvavia.ui.settings

import androidx.compose.runtime.MutableState

internal class PortSelector(private val sheet: MutableState<String?>) : () -> Unit {
    override fun invoke() { sheet.value = "port" }
}
