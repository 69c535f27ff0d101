/*
 * Orders products by ascending displayOrder; products without one sort last, tying with
 * Int.MAX_VALUE.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.Product

class ProductDisplayOrderComparator : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int =
        compareValues(a.displayOrder ?: Int.MAX_VALUE, b.displayOrder ?: Int.MAX_VALUE)
}
