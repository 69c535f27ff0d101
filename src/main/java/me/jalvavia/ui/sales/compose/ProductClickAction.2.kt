package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.Product

// Click handler of a product tile in TabletProductsGrid.
internal class ProductClickAction(
    private val onProductClick: (Product) -> Unit,
    private val product: Product,
) : () -> Unit {
    /**
     * The product is fixed when the action is built.
     */
    override fun invoke() = onProductClick(product)
}
