/*
 * Backward exit shifts outgoing content right by a third, so 1080 becomes 360.
 */
package me.jalvavia.ui.invoices

internal val BackwardSlideOutOffset: (Int) -> Int = { offset -> offset / 3 }
