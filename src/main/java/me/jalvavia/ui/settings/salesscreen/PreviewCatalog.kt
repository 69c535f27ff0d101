package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.data.model.Product
import me.jalvavia.data.model.article.Category

/**
 * Katalog kategorija i artikala za živi prikaz u editoru.
 */
data class PreviewCatalog(
    val categories: List<Category>,
    val products: List<Product>,
)
