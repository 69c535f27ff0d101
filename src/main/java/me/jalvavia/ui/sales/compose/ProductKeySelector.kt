/*
 * Supplies each product's id as its lazy-list item key.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.Product

internal object ProductKeySelector : (Product) -> Any {
    override fun invoke(product: Product): Any = product.id
}
