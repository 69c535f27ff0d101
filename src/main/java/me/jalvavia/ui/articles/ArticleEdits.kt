package me.jalvavia.ui.articles

import me.jalvavia.data.model.article.ProductType

/**
 * Draft of the editable article fields. [prices] maps `priceListId -> decimal string`.
 */
data class ArticleEdits(
    val name: String,
    val sku: String,
    val barcode: String,
    val type: ProductType,
    val vatGroupId: Int?,
    val measureUnitId: Int?,
    val categoryId: Int?,
    val prices: Map<Int, String>,
)
