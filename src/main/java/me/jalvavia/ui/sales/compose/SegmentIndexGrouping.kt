/*
 * Keying is lazy: each stdlib Grouping operation, such as eachCount, walks the source again
 * through sourceIterator.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.CartItem

/** Groups cart lines by their segment index. */
internal class SegmentIndexGrouping(private val source: Iterable<CartItem>) :
	Grouping<CartItem, Int> {
	override fun sourceIterator(): Iterator<CartItem> {
		return source.iterator()
	}

	override fun keyOf(element: CartItem): Int {
		return element.segmentIndex
	}
}
