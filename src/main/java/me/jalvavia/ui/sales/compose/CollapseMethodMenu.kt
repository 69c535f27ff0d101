/*
 * Zero-argument callback that closes the payment method menu by clearing its shared expanded
 * state.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableState

/** Closes the payment method menu. */
internal class CollapseMethodMenu(
    private val methodExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        methodExpanded.value = false
    }
}
