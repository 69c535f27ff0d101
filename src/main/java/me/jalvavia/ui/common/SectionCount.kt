package me.jalvavia.ui.common

/**
 * An item count: how far through the visible items we are, out of the visible items that exist.
 */
data class SectionCount(
    /** Visible items already behind us, the counter's numerator. */
    val taken: Int,
    /** Visible items altogether, the counter's denominator. */
    val total: Int,
)
