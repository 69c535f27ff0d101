package me.jalvavia.ui.articles

/** Ends a failed load. If the listed [ArticlesUiState.products] were
 *  fetched under a different query than [asked], they are cleared and
 *  paging is reset to the first page of [asked]. */
fun ArticlesUiState.afterFailedLoad(
    asked: String,
    error: String?,
    retryable: Boolean,
): ArticlesUiState {
    // Drops every loading flag, whichever kind of load failed.
    val failed = copy(
        isLoading = false, isRefreshing = false, isReloading = false,
        error = error, isErrorRetryable = retryable,
    )
    // Rows from another query are stale and are dropped; an empty list keeps its paging unchanged.
    return if (products.isNotEmpty() && rowsQuery != asked) {
        failed.copy(
            products = emptyList(), rowsQuery = asked,
            currentPage = 1, totalPages = 1, totalItems = 0, hasMore = false,
        )
    } else {
        failed
    }
}
