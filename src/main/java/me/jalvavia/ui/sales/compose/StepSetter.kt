package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableState

/** Switches the cart item detail dialog to the given step. */
internal class StepSetter(
    private val step: MutableState<CartItemStep>,
) : (CartItemStep) -> Unit {
    override fun invoke(it: CartItemStep) {
        // Replaces the shown step outright; there is no step history.
        step.value = it
    }
}
