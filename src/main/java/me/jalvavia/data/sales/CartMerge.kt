package me.jalvavia.data.sales

import me.jalvavia.data.model.CartItem

/**
 * Decide how an incoming product ([productId] / [segmentIndex]) should be merged
 * into the current [lines].
 *
 * - When [aggregationDisabled] or [fromScaleLabel] is set, nothing merges: the result
 *   is `-1` ("always new line").
 * - Otherwise the target is the first line with the same product+segment that was not
 *   created from a scale label. If there is none, [CartMergeDecision.keptApartFromLabel]
 *   tells whether such a line created from a scale label exists.
 */
fun cartMergeTarget(
    lines: List<CartItem>,
    productId: Int,
    segmentIndex: Int,
    aggregationDisabled: Boolean,
    fromScaleLabel: Boolean,
): CartMergeDecision {
    // Aggregation off or scale-label item: always append a new line (-1).
    if (aggregationDisabled || fromScaleLabel) return CartMergeDecision(-1, false)

    // Prefer to aggregate with a scanner-origin line (ignore scale lines).
    val scannerIdx = lines.indexOfFirst {
        // Product id and segment must both match. The same product in another segment gets its own
        // line.
        it.product.id == productId &&
            it.segmentIndex == segmentIndex &&
            !it.fromScaleLabel
    }
    // The first matching line wins, and any later duplicates are never targeted.
    if (scannerIdx != -1) return CartMergeDecision(scannerIdx, false)

    // Only a scale-label line exists at product+segment: flag it.
    val kept = lines.any { it.product.id == productId && it.segmentIndex == segmentIndex && it.fromScaleLabel }
    // Label-origin lines are never merge targets, so their quantities always stay separate. The
    // flag only matters when the index is -1.
    return CartMergeDecision(-1, kept)
}
