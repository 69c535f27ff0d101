/*
 * Binds one product to a click callback as a no-argument handler passing that product.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.Product

internal class ProductClickAction(
    private val onProductClick: (Product) -> Unit,
    private val product: Product,
) : () -> Unit {
    override fun invoke() {
        onProductClick(product)
    }
}
