package me.jalvavia.ui.invoices

/**
 * The invoice list's paging/refresh state transitions as pure functions, so the loading/error
 * behavior (a refresh that keeps the old list visible vs. one that blanks it, the page to request
 * next, a failure that keeps the data you have) is unit-testable on its own.
 */
object InvoiceListPaging {

    /** Rows asked for per page. */
    const val PAGE_SIZE = 20

    /**
     * The page the next request must ask for. A reload (`resetPage`) starts back at page 1;
     * "load more" (`resetPage` = false) advances to the page after the one currently held.
     */
    fun pageToRequest(state: InvoiceListUiState, resetPage: Boolean): Int =
        if (resetPage) 1 else state.page + 1

    /**
     * The state set before a page is requested.
     *
     * A reload (`resetPage` = true) without [keepVisible] shows the full
     * [InvoiceListUiState.isLoading] state with the page reset to 1 and `hasMore` cleared, so a
     * stale list doesn't linger under it. With [keepVisible] the held state stays and only
     * [InvoiceListUiState.isRefreshing] is raised. "Load more" keeps the held list and just marks loading.
     */
    fun loading(state: InvoiceListUiState, resetPage: Boolean, keepVisible: Boolean): InvoiceListUiState =
        if (resetPage && !keepVisible) {
            // With the list blanked, page 1 and a cleared hasMore keep "load more" from being
            // offered against rows that are no longer shown, and a stale nextPageFailed from being
            // shown.
            state.copy(
                isLoading = true,
                isRefreshing = false,
                error = null,
                page = 1,
                hasMore = false,
                nextPageFailed = false,
            )
        } else {
            // Page and hasMore stay as held, so with page 3 held, load more asks for page 4 and a
            // failure still leaves page 3. A visible refresh keeps nextPageFailed until arrived
            // clears it; load more clears it because this request is the retry. Both branches
            // clear error, and failed never restores it.
            state.copy(
                isLoading = true,
                isRefreshing = keepVisible,
                error = null,
                nextPageFailed = if (keepVisible) state.nextPageFailed else false,
            )
        }

    /**
     * The state once a page has arrived: the pager advanced to [page] of [totalPages] ([total] rows).
     * This only moves the paging counters and clears the spinner flags; `hasMore` is
     * `page < totalPages`.
     */
    fun arrived(state: InvoiceListUiState, page: Int, totalPages: Int, total: Int): InvoiceListUiState =
        state.copy(
            isLoading = false,
            isRefreshing = false,
            page = page,
            totalPages = totalPages,
            total = total,
            hasMore = page < totalPages,
            nextPageFailed = false,
        )

    /**
     * The state once a request fails. A failed *next-page* request ([nextPage] = true) arms
     * [InvoiceListUiState.nextPageFailed]; the shared [InvoiceListUiState.error]/`isErrorRetryable`
     * are left in whatever state they were, so an error here can't blank a screen with a valid list.
     */
    fun failed(state: InvoiceListUiState, nextPage: Boolean): InvoiceListUiState =
        state.copy(
            isLoading = false,
            isRefreshing = false,
            nextPageFailed = nextPage || state.nextPageFailed,
        )
}
