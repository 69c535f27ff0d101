package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.Product
import me.jalvavia.util.searchFoldMatches

/**
 * Sales search match: the name is matched with the search fold, SKU and
 * barcode with a case-insensitive contains.
 */
fun productMatchesSalesSearch(product: Product, query: String): Boolean =
    searchFoldMatches(product.name, query) ||
        (product.sku?.contains(query, ignoreCase = true) == true) ||
        (product.barcode?.contains(query, ignoreCase = true) == true)
