package me.jalvavia.ui.settings

/**
 * Jedna izmena izgleda: koja kontrola je dirnuta i da li je promenjena
 * veličina, odnosno boldnost.
 */
internal class ReceiptChange(
    val control: ReceiptControl,
    val size: Boolean = false,
    val weight: Boolean = false,
)
