/*
 * Fills a LazyColumn with the cart contents in a fixed order. First comes an optional
 * restored-cart notice, then the items grouped by segment index in ascending order, each group
 * optionally preceded by a label, and last a new-segment row. The class implements (LazyListScope)
 * -> Unit, so an instance can be passed directly as LazyColumn content. Every entry gets a key, so
 * rows keep their identity across recompositions.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.lazy.LazyListScope
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.sync.SyncVatGroup

internal class CartBottomPanelLazyContent(
    private val restoredCartAt: String?,
    private val cart: List<CartItem>,
    private val pendingNewSegment: Boolean,
    private val segmentsEnabled: Boolean,
    private val onEmptyRestoredCart: () -> Unit,
    private val isSubmitting: Boolean,
    private val onItemClick: (CartItem) -> Unit,
    private val uiScale: Float,
    private val zeroVatGroups: List<SyncVatGroup>,
    private val onRemoveItem: (CartItem) -> Unit,
    private val onNewSegment: () -> Unit,
    private val isExpanded: Boolean,
    private val onToggleExpanded: () -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        if (restoredCartAt != null) {
            scope.item(key = "restored-cart") {
                CartRestoredItem(restoredCartAt, onEmptyRestoredCart, isSubmitting)
            }
        }
        // groupBy keeps each item's original order within its segment, and toSortedMap orders the
        // segments by index. Items in segments 2, 0, 0 give the map {0: two items, 2: one item}.
        val byIndex = cart
            .groupBy { it.segmentIndex }
            .toSortedMap()
        val sectionCount = byIndex.size
        // Headers are only shown once there is more than one segment or a new one is pending
        val showSegHeaders = sectionCount >= 2 || pendingNewSegment
        for ((position, entry) in byIndex.entries.withIndex()) {
            val (segIndex, items) = entry
            if (showSegHeaders) {
                // The label gets the running position, not segIndex, so segments 0 and 2 are
                // labelled 0 and 1. The key still uses segIndex.
                scope.item(key = "seg-header-$segIndex") { CartSegmentLabel(position) }
            }
            // CartItemId must return a non-null value for every item, or !! throws. Its values
            // must also be unique across the whole list, because LazyColumn rejects duplicate
            // keys.
            scope.items(items.size, key = { CartItemId(items[it])!! }) { idx ->
                CartItemRowContent(items, onItemClick, uiScale, zeroVatGroups, onRemoveItem)(this, idx)
            }
        }
        // The new-segment row appears only when segments are enabled and the cart has items. It
        // receives the grouped map.
        if (segmentsEnabled && cart.isNotEmpty()) {
            scope.item(key = "new-segment-row") {
                CartBottomSegmentItem(
                    pendingNewSegment,
                    isSubmitting,
                    onNewSegment,
                    isExpanded,
                    onToggleExpanded,
                    byIndex,
                )(this)
            }
        }
    }
}
