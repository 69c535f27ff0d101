/*
 * Invoked with no arguments, it calls onNavigateToEdit with the id of the product given at
 * construction.
 */
package me.jalvavia.ui.articles

import me.jalvavia.data.model.article.ProductResponse

private class ProductEditItemClickAction(
    private val onNavigateToEdit: (Int) -> Unit,
    private val product: ProductResponse,
) : () -> Unit {
    override fun invoke() {
        onNavigateToEdit(product.id)
    }
}
