/*
 * Passes the id of the captured product to onNavigateToEdit when invoked; each instance is bound
 * to one product.
 */
package me.jalvavia.ui.articles

import me.jalvavia.data.model.article.ProductResponse

private class ProductEditClickAction(
    private val onNavigateToEdit: (Int) -> Unit,
    private val product: ProductResponse,
) : () -> Unit {
    override fun invoke() {
        onNavigateToEdit(product.id)
    }
}
