/*
 * Sets the shared pickPrice state to true when invoked; nothing here resets it.
 */
package me.jalvavia.ui.settings.salesscreen

import androidx.compose.runtime.MutableState

internal class PickPriceOpen(
    private val pickPrice: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        pickPrice.value = true
    }
}
