package me.jalvavia.ui.contacts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import me.jalvavia.JalvaViaApplication
import me.jalvavia.util.ApiErrorHelper
import me.jalvavia.util.NetworkErrorHandler
import me.jalvavia.util.log.FileLogger

class ContactListViewModel : ViewModel() {
    private val invoiceService = JalvaViaApplication.instance.apiClient.invoiceService

    private val _uiState = MutableStateFlow(ContactListUiState())
    val uiState: StateFlow<ContactListUiState> = _uiState.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    /**
     * Each launched load takes a new id from here; a result or error is applied only if no later
     * load has started since.
     */
    private var activeRequestId: Long = 0L

    private companion object {
        const val TAG = "ContactListViewModel"
        const val PAGE_SIZE = 20

        /**
         * Ceiling on how many pages a position-preserving refresh fetches back
         * (PAGE_SIZE * MAX_REFRESH_PAGES rows).
         */
        const val MAX_REFRESH_PAGES = 10
    }

    init {
        viewModelScope.launch {
            // The initial empty query also passes through, so this gives the first load 300 ms
            // after creation. A later query cancels any collect still running for an earlier one.
            _searchQuery
                .debounce(300)
                .distinctUntilChanged()
                .collectLatest { query ->
                    loadContacts(query, reset = true, keepVisible = true, pull = false)
                }
        }
    }

    fun onSearchQueryChange(query: String) {
        _searchQuery.value = query
        // The field updates at once while the search itself waits out the debounce.
        _uiState.value = _uiState.value.copy(searchQuery = query)
    }

    /**
     * @param pages how many pages to fetch as one request; only used when [reset] is set.
     */
    fun loadContacts(
        query: String = _searchQuery.value,
        reset: Boolean = false,
        keepVisible: Boolean = false,
        pull: Boolean = keepVisible,
        pages: Int = 1
    ) {
        // Only a reset fetches several pages in one request.
        val fetchPages = if (reset) pages.coerceAtLeast(1) else 1
        // Paging onward stays on the query the shown rows were loaded under.
        val asked = if (reset) query else _uiState.value.rowsQuery
        viewModelScope.launch {
            val requestId = ++activeRequestId

            // A reset that may drop the visible rows clears them and restarts paging;
            // keepVisible leaves the rows on screen until the new ones arrive.
            if (reset && !keepVisible) {
                _uiState.value = _uiState.value.copy(contacts = emptyList(), currentPage = 1, hasMorePages = true)
            }
            // Paging stops once the last page is in; a reset always goes ahead.
            if (!_uiState.value.hasMorePages && !reset) return@launch

            _uiState.value = _uiState.value.copy(
                isLoading = true,
                isRefreshing = keepVisible && pull,
                isReloading = keepVisible && !pull,
                error = null,
                isErrorRetryable = false
            )

            try {
                val response = withContext(Dispatchers.IO) {
                    val page = if (reset) 1 else _uiState.value.currentPage
                    invoiceService.getContacts(
                        page = page,
                        perPage = PAGE_SIZE * fetchPages,
                        search = if (asked.isBlank()) null else asked,
                        sortBy = "name",
                        order = "ASC"
                    ).execute()
                }

                // A success with no body is handled as an error.
                if (response.isSuccessful && response.body() != null) {
                    // A newer load has started — this result answers a query no longer on
                    // screen. Appending it would graft the old search onto the new one's rows.
                    if (requestId != activeRequestId) return@launch

                    val paginatedData = response.body()!!.data
                    val contacts = paginatedData.data ?: emptyList()
                    val merged = if (reset) contacts else _uiState.value.contacts + contacts
                    // The first occurrence of each id is kept, so a row already shown wins over a
                    // repeat in a later page.
                    val deduplicated = merged.distinctBy { it.id }
                    val pagination = paginatedData.pagination

                    // After a multi-page reset, the last page fetched is the current one.
                    val newCurrentPage = if (reset) fetchPages else (pagination?.currentPage ?: 1)
                    // Pages are counted in PAGE_SIZE units. For example, with total 45 there are 3
                    // pages, so page 2 has more and page 3 does not.
                    val hasMore = pagination?.let { newCurrentPage < (it.total + PAGE_SIZE - 1) / PAGE_SIZE } ?: false

                    _uiState.value = _uiState.value.copy(
                        isLoading = false, isReloading = false, isRefreshing = false,
                        contacts = deduplicated,
                        rowsQuery = asked,
                        total = pagination?.total ?: deduplicated.size,
                        currentPage = newCurrentPage + 1,
                        hasMorePages = hasMore
                    )
                } else {
                    if (requestId != activeRequestId) return@launch

                    val error = ApiErrorHelper.reportHttpError(
                        response, "loadContacts", "Greška pri učitavanju kontakata"
                    )
                    failLoad(asked, error, retryable = false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (requestId != activeRequestId) return@launch

                ApiErrorHelper.reportException(e, "loadContacts")
                val err = NetworkErrorHandler.parseException(e)
                failLoad(asked, err.userMessage, err.isRetryable)
            }
        }
    }

    /**
     * Pull-to-refresh: reloads from the first page while keeping the rows on screen.
     */
    fun pullRefresh() {
        loadContacts(reset = true, keepVisible = true)
    }

    /**
     * Reloads as many pages as are on screen (at most MAX_REFRESH_PAGES) in one request,
     * keeping the rows visible meanwhile.
     */
    fun refreshInPlace() {
        // For example, 45 rows give 3 pages, 0 rows give 0 (raised to 1), and 250 rows give 13
        // (capped at 10).
        val pages = (_uiState.value.contacts.size + PAGE_SIZE - 1) / PAGE_SIZE
        loadContacts(reset = true, keepVisible = true, pull = false, pages = pages.coerceIn(1, MAX_REFRESH_PAGES))
    }

    fun loadMore() {
        // Without the isLoading check, a second load would supersede the one in flight and its
        // page would be discarded.
        if (!_uiState.value.isLoading && _uiState.value.hasMorePages) loadContacts()
    }

    /**
     * Applies a failed load to the state.
     */
    private fun failLoad(asked: String, error: String, retryable: Boolean) {
        val before = _uiState.value
        val after = afterFailedLoad(before, asked, error, retryable)

        // Log when the failure left no rows where rows had been shown.
        if (before.contacts.isNotEmpty() && after.contacts.isEmpty()) {
            FileLogger.w(TAG,
                "Partner list: a search failed under another search's ${before.contacts.size} " +
                    "rows — dropped them and their paging, the error shows in the list's place"
            )
        }

        _uiState.value = after
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null, isErrorRetryable = false)
    }

    fun retryLastAction() {
        clearError()
        // Rows on screen are kept while reloading; with none, start over.
        if (_uiState.value.contacts.isNotEmpty()) refreshInPlace() else refresh()
    }

    fun refresh() {
        // This clears the shown rows before fetching.
        loadContacts(query = _searchQuery.value, reset = true)
    }
}
