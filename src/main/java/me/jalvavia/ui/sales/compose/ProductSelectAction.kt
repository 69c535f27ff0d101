package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.Product

// Click handler that hands the given product to the selection callback.
internal fun productSelectAction(product: Product, onProductSelect: (Product) -> Unit): () -> Unit = {
    onProductSelect(product)
}
