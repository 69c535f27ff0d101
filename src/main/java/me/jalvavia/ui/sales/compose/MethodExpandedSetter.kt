package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableState

/** Opens or closes the payment method menu. */
internal class MethodExpandedSetter(
    private val methodExpanded: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * Writes the value as given, so the same setter opens and closes.
     */
    override fun invoke(value: Boolean) {
        methodExpanded.value = value
    }
}
