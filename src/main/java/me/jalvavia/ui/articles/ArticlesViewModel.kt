package me.jalvavia.ui.articles

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.article.ProductType
import me.jalvavia.util.ApiErrorHelper
import me.jalvavia.util.NetworkErrorHandler
import me.jalvavia.util.log.FileLogger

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

class ArticlesViewModel(application: Application) : AndroidViewModel(application) {

    private val articlesService = JalvaViaApplication.instance.apiClient.articlesService

    /**
     * Starting as loading makes loadMore a no-op until the first load has finished.
     */
    private val _uiState = MutableStateFlow(ArticlesUiState(isLoading = true))
    val uiState: StateFlow<ArticlesUiState> = _uiState.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _selectedCategory = MutableStateFlow<CategoryPick>(CategoryPick.All)
    val selectedCategory: StateFlow<CategoryPick> = _selectedCategory.asStateFlow()

    // Typed filter (null = all types).
    private val _selectedProductType = MutableStateFlow<ProductType?>(null)
    val selectedProductType: StateFlow<ProductType?> = _selectedProductType.asStateFlow()

    private val _sort = MutableStateFlow(ArticleSort.NAME_ASC)
    val sort: StateFlow<ArticleSort> = _sort.asStateFlow()

    // The product request currently in flight, kept so a newer reset load can cancel it and a
    // stale response cannot land last.
    private var loadJob: Job? = null

    private companion object {
        const val TAG = "ArticlesViewModel"
        const val PAGE_SIZE = 30
        /** Upper bound on the pages re-read by [refreshInPlace]. */
        const val MAX_REFRESH_PAGES = 10
    }

    init {
        // Load lookup data
        loadCategories()
        loadVatGroups()
        loadMeasureUnits()
        loadPriceLists()

        // Debounced search
        viewModelScope.launch {
            _searchQuery
                .debounce(300)
                .distinctUntilChanged()
                .collectLatest {
                    // Typing keeps the current rows visible and shows the in-place indicator
                    // rather than clearing the grid.
                    loadProducts(resetPage = true, keepVisible = true, pull = false)
                }
        }

        // Watch category + product-type + sort changes
        viewModelScope.launch {
            combine(_selectedCategory, _selectedProductType, _sort) { _, _, _ -> }
                .drop(1)
                .collectLatest {
                    loadProducts(resetPage = true)
                }
        }
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun selectCategory(pick: CategoryPick) {
        _selectedCategory.value = pick
    }

    fun setSort(sort: ArticleSort) {
        _sort.value = sort
    }

    fun selectProductType(type: ProductType?) {
        _selectedProductType.value = type
    }

    /**
     * Load products from backend (first page or search).
     *
     * With [keepVisible] the current rows stay on screen while loading; [pull] then chooses the
     * pull-to-refresh indicator over the in-place refresh indicator.
     */
    fun loadProducts(resetPage: Boolean = false, keepVisible: Boolean = false, pull: Boolean = keepVisible, pages: Int = 1) {
        val state = _uiState.value
        // Next-page loads stop while any load runs or when the last page is reached. Reset loads
        // skip this check and instead cancel the load in flight.
        if (!resetPage && (state.isLoading || !state.hasMore)) return

        // One reset load at a time: a newer one cancels the older, so a stale response cannot land last.
        if (resetPage) loadJob?.cancel()

        // A reset always restarts at page 1, which is also what tells the response handler to
        // replace the list rather than append to it.
        val page = if (resetPage) 1 else state.currentPage + 1
        // A reset load may fetch several pages' worth of rows in one call.
        val span = if (resetPage) pages.coerceAtLeast(1) else 1
        // With pages = 3 this asks for 90 rows in a single request.
        val batch = PAGE_SIZE * span
        // A reset load uses the current query; a next page keeps the query of the rows already shown.
        val asked = if (resetPage) _searchQuery.value else state.rowsQuery
        val search = asked
        // A concrete category filters by id; CategoryPick.None asks for products without a category.
        val pick = _selectedCategory.value
        val sort = _sort.value

        loadJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                isRefreshing = keepVisible && pull,
                isReloading = keepVisible && !pull,
                error = null,
                products = if (resetPage && !keepVisible) emptyList() else _uiState.value.products
            )

            try {
                val response = withContext(Dispatchers.IO) {
                    articlesService.getProducts(
                        page = page,
                        perPage = batch,
                        search = search.takeIf { it.isNotBlank() },
                        type = _selectedProductType.value?.name,
                        categoryId = (pick as? CategoryPick.One)?.id,
                        hasNoCategory = if (pick == CategoryPick.None) true else null,
                        sortBy = sort.sortBy,
                        order = sort.order
                    ).execute()
                }

                if (response.isSuccessful && response.body()?.data != null) {
                    val data = response.body()?.data ?: return@launch
                    val newPage = data.data ?: emptyList()
                    val paging = data.pagination
                    // A reset load covers `span` pages, so it counts as standing on page `span`.
                    val currentPage = if (page == 1) span else (paging?.currentPage ?: page)
                    // Pages are counted in PAGE_SIZE units rather than taken from the server,
                    // because a reset load asked with a larger limit. A total of 95 gives 4 pages.
                    val totalPages = paging?.let { (it.total + PAGE_SIZE - 1) / PAGE_SIZE } ?: page

                    // Page 1 covers every reset load, including multi-page ones, so the fetched
                    // rows replace the list.
                    val products = if (page == 1) {
                        newPage
                    } else {
                        // Append only rows whose id is not already in the list.
                        val seen = _uiState.value.products.mapTo(HashSet()) { it.id }
                        _uiState.value.products + newPage.filterNot { it.id in seen }
                    }

                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isReloading = false,
                        products = products,
                        rowsQuery = search,
                        currentPage = currentPage,
                        totalPages = totalPages,
                        // The server's total, not the number of rows held.
                        totalItems = paging?.total ?: products.size,
                        hasMore = currentPage < totalPages
                    )
                } else {
                    val msg = ApiErrorHelper.reportHttpError(response, "loadProducts", "Greška pri učitavanju proizvoda")
                    failLoad(search, msg, retryable = false)
                }
            } catch (e: CancellationException) {
                // Superseded by a newer load; let the cancellation propagate.
                throw e
            } catch (e: Exception) {
                ApiErrorHelper.reportException(e, "loadProducts")
                val parsed = NetworkErrorHandler.parseException(e)
                failLoad(search, parsed.userMessage, parsed.isRetryable)
            }
        }
    }

    /**
     * Applies a failed load to the state via [afterFailedLoad], logging when that drops the rows
     * that were on screen.
     */
    private fun failLoad(search: String, message: String, retryable: Boolean) {
        val prior = _uiState.value
        val next = prior.afterFailedLoad(search, message, retryable)
        // This only logs when the failure turns a non-empty list into an empty one. The state is
        // replaced either way.
        if (prior.products.isNotEmpty() && next.products.isEmpty()) {
            FileLogger.w(TAG, "Article list: a search failed under another search's ${prior.products.size} cards — dropped them and their paging, the error shows in the list's place")
        }
        _uiState.value = next
    }

    /** Load next page (pagination) */
    fun loadMore() {
        loadProducts(resetPage = false)
    }

    private fun loadCategories() {
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    articlesService.getCategories(perPage = 100, all = true).execute()
                }
                if (response.isSuccessful && response.body()?.data != null) {
                    val categories = response.body()?.data?.data ?: emptyList()
                    _uiState.value = _uiState.value.copy(categories = categories)
                }
            } catch (e: Exception) {
                // A failed lookup leaves the previous list in the state, and no error is shown to
                // the user.
                ApiErrorHelper.reportSilentFailure(e, "loadCategories")
            }
        }
    }

    private fun loadVatGroups() {
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    articlesService.getVatGroups().execute()
                }
                if (response.isSuccessful && response.body()?.data != null) {
                    val groups = response.body()?.data ?: emptyList()
                    _uiState.value = _uiState.value.copy(vatGroups = groups)
                }
            } catch (e: Exception) {
                ApiErrorHelper.reportSilentFailure(e, "loadVatGroups")
            }
        }
    }

    private fun loadMeasureUnits() {
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    articlesService.getMeasureUnits().execute()
                }
                if (response.isSuccessful && response.body()?.data != null) {
                    val units = response.body()?.data ?: emptyList()
                    _uiState.value = _uiState.value.copy(measureUnits = units)
                }
            } catch (e: Exception) {
                ApiErrorHelper.reportSilentFailure(e, "loadMeasureUnits")
            }
        }
    }

    private fun loadPriceLists() {
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    articlesService.getPriceLists(perPage = 50, all = true).execute()
                }
                if (response.isSuccessful && response.body()?.data != null) {
                    val priceLists = response.body()?.data?.data ?: emptyList()
                    _uiState.value = _uiState.value.copy(priceLists = priceLists)
                }
            } catch (e: Exception) {
                ApiErrorHelper.reportSilentFailure(e, "loadPriceLists")
            }
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null, isErrorRetryable = false)
    }

    /** Retry last failed action — always re-fetches from page 1 */
    fun retryLastAction() {
        // The error is cleared first so the reload starts without the old message or retry flag.
        clearError()
        // Re-load from page 1 regardless of which step failed; reuses last values of query/category/type
        if (_uiState.value.products.isNotEmpty()) {
            refreshInPlace()
        } else {
            refresh()
        }
    }

    fun refresh() {
        loadProducts(resetPage = true)
        loadCategories()
    }

    /**
     * Pull-to-refresh: re-query from page 1 on the current search/category/sort WITHOUT
     * wiping the grid — the items keep rendering beneath the indicator, so no spinner that
     * replaces the visible list.
     */
    fun pullRefresh() {
        loadProducts(resetPage = true, keepVisible = true, pull = true)
        loadCategories()
    }

    /**
     * In-place re-load that keeps the grid visible and re-reads as many rows as it holds
     * instead of resetting to one page.
     */
    fun refreshInPlace() {
        loadProducts(
            resetPage = true,
            keepVisible = true,
            // In-place indicator, not the pull-to-refresh one.
            pull = false,
            // Re-read as many pages as are held, capped at MAX_REFRESH_PAGES.
            pages = ((_uiState.value.products.size + PAGE_SIZE - 1) / PAGE_SIZE).coerceIn(1, MAX_REFRESH_PAGES)
        )
        loadCategories()
    }
}
