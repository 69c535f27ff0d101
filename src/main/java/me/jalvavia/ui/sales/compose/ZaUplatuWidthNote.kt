/*
 * Builds a note that quotes the cart width truncated to whole dp; for example, 311.8f gives
 * "311dp".
 */
package me.jalvavia.ui.sales.compose

internal class ZaUplatuWidthNote(private val cartWidth: Float) : () -> String {
    override fun invoke(): String = "Za uplatu would go under 20sp beside its label in a " +
        "${cartWidth.toInt()}dp cart — „Za uplatu\" moves above the amount instead (canvas „Round 22\", Q138)"
}
