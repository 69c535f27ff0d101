/*
 * Publishes local matches first and server results after them as one list, with no deduplication
 * here.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.Product

internal suspend fun InvoiceViewModel.publishFilteredProducts(localFiltered: List<Product>, newFromServer: List<Product>) {
            _filteredProducts.value = localFiltered + newFromServer
}
