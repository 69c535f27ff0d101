/*
 * Backward navigation starts incoming content one full width to the left.
 */
package me.jalvavia.ui.invoices

internal val BackwardSlideInOffset: (Int) -> Int = { offset -> -offset }
