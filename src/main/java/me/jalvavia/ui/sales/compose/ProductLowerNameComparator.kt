/*
 * Breaks ties of a wrapped comparator by lowercase name, so products that the wrapped comparator
 * ranks as equal sort alphabetically regardless of case.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.Product

class ProductLowerNameComparator(
    private val comparator: Comparator<Product>,
) : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int = comparator.compare(a, b).let { primary ->
        if (primary != 0) primary
        else compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
