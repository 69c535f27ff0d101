package me.jalvavia.data.sales

/**
 * Result of deciding whether (and where) an incoming product should merge into
 * an existing cart line.
 *
 * @property index the index of the line to merge into, or `-1` for "append a new line"
 * @property keptApartFromLabel true when no line to merge into was found but a line for
 *   the same product+segment created from a scale label already exists.
 */
data class CartMergeDecision(val index: Int, val keptApartFromLabel: Boolean)
