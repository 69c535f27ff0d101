/*
 * Fixed text for the quantity-above layout. Because this is a singleton, every report shares the
 * same message function.
 */
package me.jalvavia.ui.sales.compose

internal object QuantityAboveMessage : () -> String {
    override fun invoke(): String {
        return "narrow cart — each line's quantity sits above its name with" +
                " the line total, the name and its unit price take the whole" +
                " width and break only between words (canvas „Round 23\", TB-60)"
    }
}
