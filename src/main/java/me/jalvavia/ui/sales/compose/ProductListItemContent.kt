/*
 * Renders one list row for the product at an index, joining it with cart state before drawing a
 * ProductListItem. Unlike the grid tile, its click handler is a ProductClickAction bound to that
 * product.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.Product

class ProductListItemContent(
    private val items: List<Product>,
    private val cart: List<CartItem>,
    private val uppercaseNames: Boolean,
    private val onProductClick: (Product) -> Unit,
    private val typeTags: Map<Int, String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val product = items[index]
        val item = cart.find { it.product.id == product.id }
        // Quantity totals all cart lines with this product's id, while the flag and price come
        // only from the first match.
        val quantity = cart.filter { it.product.id == product.id }.sumOf { it.quantity }.toInt()
        val isPriceModified = item?.isPriceModified ?: false
        val displayPrice = if (isPriceModified) item?.unitPrice else null

        ProductListItem(
            product = product,
            quantity = quantity,
            isModified = isPriceModified,
            displayPrice = displayPrice,
            onClick = ProductClickAction(onProductClick, product),
            uppercaseNames = uppercaseNames,
            tag = tagOf(typeTags, product),
        )
    }
}
