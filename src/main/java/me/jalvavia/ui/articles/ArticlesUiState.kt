package me.jalvavia.ui.articles

import me.jalvavia.data.model.article.Category
import me.jalvavia.data.model.article.MeasureUnit
import me.jalvavia.data.model.article.PriceListResponse
import me.jalvavia.data.model.article.ProductResponse
import me.jalvavia.data.model.article.VatGroup

/**
 * The defaults describe an idle, empty list: page 1 of 1, no items, no further pages and no error.
 * A failed load clears all three loading flags together.
 */
data class ArticlesUiState(
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isReloading: Boolean = false,
    val error: String? = null,
    /** Whether the last failed load may be retried. */
    val isErrorRetryable: Boolean = false,

    val products: List<ProductResponse> = emptyList(),
    /** The query the listed [products] were fetched under. */
    val rowsQuery: String = "",

    /** 1-based index of the last fetched page. */
    val currentPage: Int = 1,
    val totalPages: Int = 1,
    val totalItems: Int = 0,
    val hasMore: Boolean = false,

    val categories: List<Category> = emptyList(),
    val vatGroups: List<VatGroup> = emptyList(),
    val measureUnits: List<MeasureUnit> = emptyList(),
    val priceLists: List<PriceListResponse> = emptyList(),

)
