package me.jalvavia.ui.invoices

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.database.entity.OfflineInvoice
import me.jalvavia.data.database.entity.SyncOutbox
import me.jalvavia.data.model.invoice.InvoiceFilters
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.data.model.invoice.InvoiceTab
import me.jalvavia.data.sync.OfflineInvoiceMapper
import me.jalvavia.util.ApiErrorHelper
import me.jalvavia.util.NetworkErrorHandler
import me.jalvavia.util.log.FileLogger

class InvoiceListViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "InvoiceListViewModel"
    }

    internal val invoiceService = JalvaViaApplication.instance.apiClient.invoiceService

    private val _uiState = MutableStateFlow(InvoiceListUiState())
    val uiState: StateFlow<InvoiceListUiState> = _uiState.asStateFlow()

    private val _invoices = MutableStateFlow<List<InvoiceListResponse>>(emptyList())
    val invoices: StateFlow<List<InvoiceListResponse>> = _invoices.asStateFlow()

    private val _selectedTab = MutableStateFlow(InvoiceTab.INVOICE)
    val selectedTab: StateFlow<InvoiceTab> = _selectedTab.asStateFlow()

    internal val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * Display name of the contact the list is narrowed to; set together with
     * [InvoiceFilters.contactId].
     */
    private val _contactName = MutableStateFlow<String?>(null)
    val contactName: StateFlow<String?> = _contactName.asStateFlow()

    /**
     * The load currently in flight, held so a reset can cancel it.
     */
    private var loadJob: Job? = null

    /**
     * Whether the rows currently on screen came from the local database rather than the backend.
     */
    private var shownRowsAreLocal: Boolean = false

    init {
        // Re-run the search when the query settles, not per keystroke. `drop(1)` skips the
        // initial empty query.
        @OptIn(kotlinx.coroutines.FlowPreview::class)
        viewModelScope.launch {
            // collectLatest drops a reload still waiting when a newer query arrives. Clearing a
            // non-empty query in selectTab also passes through here, so a second reset follows 300
            // ms after the tab's own load.
            _searchQuery.drop(1).debounce(300).distinctUntilChanged().collectLatest {
                loadInvoices(resetPage = true)
            }
        }
        loadInvoices(resetPage = true)
    }

    fun selectTab(tab: InvoiceTab) {
        _selectedTab.value = tab
        _searchQuery.value = ""
        // Keep the contact scope across tabs; all other filters are reset.
        _uiState.value = _uiState.value.copy(filters = InvoiceFilters(contactId = _uiState.value.filters.contactId))
        loadInvoices(resetPage = true)
    }

    /**
     * Narrow the list to one contact.
     */
    fun showContact(contactId: Int, name: String?) {
        // Re-selecting the current contact neither reloads nor updates the shown name.
        if (_uiState.value.filters.contactId == contactId) return
        _contactName.value = name
        setFilters(_uiState.value.filters.copy(contactId = contactId))
    }

    fun setSearch(query: String) { _searchQuery.value = query }

    fun setFilters(filters: InvoiceFilters) {
        _uiState.value = _uiState.value.copy(filters = filters)
        loadInvoices(resetPage = true)
    }

    fun clearFilters() {
        _uiState.value = _uiState.value.copy(filters = InvoiceFilters())
        loadInvoices(resetPage = true)
    }

    /**
     * Load invoices for the selected tab.
     *
     * [resetPage] starts over from the first page and cancels a load in flight; [keepVisible]
     * keeps the current rows on screen while loading (pull-to-refresh).
     */
    fun loadInvoices(resetPage: Boolean = false, keepVisible: Boolean = false) {
        val state = _uiState.value
        // An append never runs over a load in flight; a reset supersedes it.
        if (!resetPage && state.isLoading) return

        val offlineMode = JalvaViaApplication.instance.terminalConfigStore.isOfflineModeEnabled

        // Cancelled before the new job is assigned, so only the newest reset ever writes to the
        // list.
        if (resetPage) loadJob?.cancel()

        val pageToFetch = InvoiceListPaging.pageToRequest(state, resetPage)

        loadJob = viewModelScope.launch {
            // Built from the state captured before the launch, so a reset cannot flicker through a
            // state from the cancelled job.
            _uiState.value = InvoiceListPaging.loading(state, resetPage, keepVisible)
            // A plain reset clears the list; pull-to-refresh keeps the rows until the answer arrives.
            if (resetPage && !keepVisible) { _invoices.value = emptyList(); shownRowsAreLocal = false }

            val tab = _selectedTab.value
            // Local rows are filtered by tab only, so they match the request only when no search
            // or filter is active.
            val filters = _uiState.value.filters
            val filtersApplicable = _searchQuery.value.isBlank() &&
                filters.startDate == null && filters.endDate == null &&
                filters.posTerminalId == null && filters.operatorCode == null &&
                filters.paymentMethod == null && filters.contactId == null

            // Offline-first: show local invoices immediately on an unfiltered first-page load
            if (offlineMode && filtersApplicable && pageToFetch == 1 && !keepVisible) {
                try {
                    val localInvoices = withContext(Dispatchers.IO) {
                        loadLocalInvoices(tab)
                    }
                    if (localInvoices.isNotEmpty()) {
                        _invoices.value = localInvoices
                        shownRowsAreLocal = true
                        // isLoading stays true so loadMore cannot append below the local rows
                        // before the backend answers. The total is the local count until then.
                        _uiState.value = _uiState.value.copy(
                            isLoading = true, // still loading from API
                            total = localInvoices.size
                        )
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Local invoice load failed: ${e.message}")
                    FileLogger.w(TAG, "Local invoice load failed: ${e.message}")
                }
            }

            // The CancellationException clause has to stay ahead of the generic Exception clause.
            // Otherwise a load cancelled by a newer reset would be handled as a failure and write
            // error or fallback state over the newer load's state.
            try {
                val fetchResponse = withContext(Dispatchers.IO) {
                    invoiceService.getInvoices(
                        page = pageToFetch, perPage = InvoiceListPaging.PAGE_SIZE,
                        invType = tab.invType, excludeInvType = tab.excludeInvType,
                        search = _searchQuery.value.ifBlank { null },
                        startDate = filters.startDate, endDate = filters.endDate,
                        posTerminalId = filters.posTerminalId, operatorCode = filters.operatorCode,
                        paymentMethod = filters.paymentMethod,
                        contactId = filters.contactId,
                    ).execute()
                }

                val invoiceData = fetchResponse.body()?.data
                if (fetchResponse.isSuccessful && invoiceData != null) {
                    var rows = invoiceData.data ?: emptyList()
                    val pagination = invoiceData.pagination
                    // Keeps the backend rows apart from the merged local ones. The append path
                    // deduplicates these, and the total counts only the difference. Example:
                    // backend total 120, 3 unsynced local rows merged in, so the shown total is
                    // 120 + 3 = 123.
                    val fetchedRows = rows

                    // Merge local invoices — only on a first page load
                    if (offlineMode && pageToFetch == 1) {
                        rows = withContext(Dispatchers.IO) { mergeWithLocalInvoices(rows, tab) }
                    }

                    val combined = if (resetPage) rows else {
                        // Skip rows of the next page that are already on screen (shifted offsets).
                        val alreadyOnScreen = _invoices.value.mapTo(HashSet()) { it.id }
                        val unseen = fetchedRows.filter { it.id !in alreadyOnScreen }
                        if (unseen.size < fetchedRows.size) {
                            FileLogger.i(
                                TAG,
                                "Invoice list: page $pageToFetch repeated ${fetchedRows.size - unseen.size} " +
                                    "row(s) already shown (offsets shifted) — skipped",
                            )
                        }
                        // An append adds only backend rows. Local rows are merged on page 1 only.
                        _invoices.value + unseen
                    }
                    _invoices.value = combined
                    if (resetPage) shownRowsAreLocal = false
                    // Falls back to the requested page when the response has no pagination.
                    val page = pagination?.page ?: pageToFetch
                    _uiState.value = InvoiceListPaging.arrived(
                        _uiState.value,
                        page,
                        pagination?.totalPages ?: 1,
                        // The backend's count plus the local rows merged in.
                        (pagination?.total ?: 0) + (rows.size - fetchedRows.size),
                    )
                } else {
                    // hasMore is set to false so loadMore will not append to a list whose first
                    // page failed.
                    if (keepVisible) {
                        // A failed pull keeps the rows on screen and shows the error.
                        val apiError = ApiErrorHelper.reportHttpError(fetchResponse, "loadInvoices", "Greška pri učitavanju faktura")
                        FileLogger.w(
                            TAG,
                            "Invoice list: pull-to-refresh got HTTP ${fetchResponse.code()} — keeping the " +
                                "rows on screen, operator sees the error",
                        )
                        _uiState.value = _uiState.value.copy(
                            isLoading = false, isRefreshing = false, hasMore = false,
                            error = apiError,
                        )
                        return@launch
                    }
                    // Never drop rows already on screen for an error.
                    if (_invoices.value.isNotEmpty()) {
                        FileLogger.w(
                            TAG,
                            if (shownRowsAreLocal)
                                "Invoice list: API HTTP ${fetchResponse.code()} — showing " +
                                    "${_invoices.value.size} LOCAL rows instead, operator sees NO error"
                            else
                                "Invoice list: next page $pageToFetch got HTTP ${fetchResponse.code()} — " +
                                    "keeping the ${_invoices.value.size} rows already shown, which came " +
                                    "from the backend; the list's end shows „Sljedeći računi nisu učitani“ " +
                                    "with a retry for page $pageToFetch",
                        )
                        // Only a failed append below backend rows is marked as a failed next page.
                        _uiState.value = InvoiceListPaging.failed(_uiState.value, !resetPage && !shownRowsAreLocal)
                    } else {
                        val apiError = ApiErrorHelper.reportHttpError(fetchResponse, "loadInvoices", "Greška pri učitavanju faktura")
                        _uiState.value = _uiState.value.copy(isLoading = false, error = apiError)
                    }
                }
            } catch (e: CancellationException) {
                // A cancelled load was superseded, not failed; let the cancellation propagate.
                throw e
            } catch (e: Exception) {
                if (keepVisible) {
                    ApiErrorHelper.reportException(e, "loadInvoices")
                    val parsed = NetworkErrorHandler.parseException(e)
                    FileLogger.w(
                        TAG,
                        "Invoice list: pull-to-refresh failed (${e::class.simpleName}) — keeping the " +
                            "rows on screen, operator sees the error",
                    )
                    _uiState.value = _uiState.value.copy(
                        isLoading = false, isRefreshing = false, hasMore = false,
                        error = parsed.userMessage, nextPageFailed = parsed.isRetryable,
                    )
                    return@launch
                }
                // Same rule as the HTTP-error path above: never drop data on screen for an error.
                if (_invoices.value.isNotEmpty()) {
                    FileLogger.w(
                        TAG,
                        if (shownRowsAreLocal)
                            "Invoice list: API failed (${e::class.simpleName}) — showing " +
                                "${_invoices.value.size} LOCAL rows instead, operator sees NO error"
                        else
                            "Invoice list: next page $pageToFetch failed (${e::class.simpleName}) — " +
                                "keeping the ${_invoices.value.size} rows already shown, which came " +
                                "from the backend; the list's end shows „Sljedeći računi nisu učitani“ " +
                                "with a retry for page $pageToFetch",
                    )
                    _uiState.value = InvoiceListPaging.failed(
                        _uiState.value,
                        !resetPage && !shownRowsAreLocal,
                    )
                    return@launch
                }
                // Online mode with nothing on screen shows the error. Only offline mode falls back
                // to local rows.
                if (!offlineMode) {
                    val parsed = NetworkErrorHandler.parseException(e)
                    ApiErrorHelper.reportException(e, "loadInvoices")
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = parsed.userMessage,
                        nextPageFailed = parsed.isRetryable,
                    )
                    return@launch
                }
                // Offline fallback: show local invoices
                try {
                    val localInvoices = withContext(Dispatchers.IO) {
                        loadLocalInvoices(tab)
                    }
                    FileLogger.w(
                        TAG,
                        "Invoice list: API failed (${e::class.simpleName}) — showing " +
                            "${localInvoices.size} LOCAL rows instead, operator sees NO error" +
                            if (filtersApplicable) "" else "; FILTERS/SEARCH NOT APPLIED to these rows (Room filters by tab only)",
                    )
                    // These rows are filtered by tab only, even when a search or filter is active.
                    _invoices.value = localInvoices
                    shownRowsAreLocal = true
                    // A successful local read replaces any earlier error state only through
                    // isLoading and total; error is left as it was.
                    _uiState.value = _uiState.value.copy(isLoading = false, total = localInvoices.size)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (localError: Exception) {
                    FileLogger.e(
                        TAG,
                        "Invoice list: API failed and the LOCAL read failed too " +
                            "(${localError::class.simpleName}: ${localError.message}) — operator is told it is a " +
                            "connection problem, which it may not be",
                    )
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = "Nema konekcije i nema lokalnih podataka",
                    )
                }
            }
        }
    }

    /**
     * Load invoices of the given tab from the local Room database, each mapped to
     * [InvoiceListResponse] with the state of its sync outbox entry.
     */
    internal suspend fun loadLocalInvoices(tab: InvoiceTab): List<InvoiceListResponse> {
        val app = JalvaViaApplication.instance
        // Without a session schema there is nothing local to read, and an empty list is returned.
        val schemaName = app.sessionManager.getSchemaName() ?: return emptyList()
        val db = app.offlineDatabase

        val localInvoices = db.offlineInvoiceDao().getAll(schemaName)
            .filter { inv ->
                (tab.invType == null || inv.invType == tab.invType) &&
                    (tab.excludeInvType == null || inv.invType != tab.excludeInvType)
            }

        return localInvoices.map { inv ->
            val outboxEntry = db.syncOutboxDao().getByEntityTypeAndId("invoice", inv.id)
            offlineInvoiceToListResponse(inv, outboxEntry?.fic, outboxEntry?.status, outboxEntry)
        }.sortedByDescending { it.id }
    }

    /**
     * Merge local (unsynced) invoices into the API response.
     * Only unsynced invoices are added; duplicates are avoided by matching invoice numbers.
     */
    internal suspend fun mergeWithLocalInvoices(
        apiInvoices: List<InvoiceListResponse>,
        tab: InvoiceTab
    ): List<InvoiceListResponse> {
        val app = JalvaViaApplication.instance
        // Without a session schema the backend rows are returned unchanged.
        val schemaName = app.sessionManager.getSchemaName() ?: return apiInvoices
        val db = app.offlineDatabase

        val localInvoices = db.offlineInvoiceDao().getAll(schemaName)
            .filter { inv ->
                if (tab.invType != null && inv.invType != tab.invType) return@filter false
                if (tab.excludeInvType != null && inv.invType == tab.excludeInvType) return@filter false
                true
            }

        // Backend rows without a number are left out of the set. A local invoice without a number
        // therefore never matches and is always added when unsynced.
        val apiNumbers = apiInvoices.mapNotNull { it.invoiceNumber }.toSet()

        // Only include local invoices not already in API results and not synced
        val unsyncedLocal = localInvoices.mapNotNull { inv ->
            val outboxEntry = db.syncOutboxDao().getByEntityTypeAndId("invoice", inv.id)
            val status = outboxEntry?.status
            // Skip if already synced (API should have it) or already in API results
            if (status == "synced" || outboxEntry == null) return@mapNotNull null
            if (inv.invoiceNumber in apiNumbers) return@mapNotNull null
            offlineInvoiceToListResponse(inv, outboxEntry.fic, status, outboxEntry)
        }

        if (unsyncedLocal.isEmpty()) return apiInvoices
        // Local rows are placed among the backend rows by id, highest first, not appended to the
        // end.
        return (unsyncedLocal + apiInvoices).sortedByDescending { it.id }
    }

    /**
     * Map an [OfflineInvoice] entity to an [InvoiceListResponse] DTO, using the locally stored
     * FIC when present and the sync state of the outbox entry.
     */
    private suspend fun offlineInvoiceToListResponse(
        inv: OfflineInvoice,
        fic: String?,
        syncStatus: String?,
        outboxEntry: SyncOutbox? = null
    ): InvoiceListResponse {
        val app = JalvaViaApplication.instance
        val base = OfflineInvoiceMapper.toListResponse(inv, app.offlineDatabase)

        // Override fiscal data with locally stored FIC if available
        val effectiveFic = inv.fic ?: fic
        // The order matters: any known FIC marks the invoice fiscalized even if the outbox says
        // rejected.
        val fiscalStatus = when {
            effectiveFic != null -> "FISCALIZED"
            syncStatus == "synced" -> "FISCALIZED"
            syncStatus == "rejected" -> "REJECTED"
            else -> "PENDING_SYNC"
        }

        return base.copy(
            status = fiscalStatus,
            montenegroInvoice = base.montenegroInvoice?.copy(fic = effectiveFic)
        ).also {
            it.outboxId = outboxEntry?.id
            it.syncError = outboxEntry?.errorMessage
            it.lastAttemptAt = outboxEntry?.lastAttemptAt
            // No outbox entry counts as zero attempts.
            it.attempts = outboxEntry?.attempts ?: 0
        }
    }

    fun retryInvoiceSync(outboxId: Long) {
        // Runs on Main, so loadJob and the state snapshot are touched on the same thread as by
        // every other caller.
        viewModelScope.launch { manualRetryInvoiceSync(outboxId) }
    }

    fun loadMore() {
        val state = _uiState.value
        // The same guard as loadInvoices, plus hasMore, so scrolling past the last page makes no
        // request.
        if (!state.isLoading && state.hasMore) loadInvoices(resetPage = false)
    }
    fun refresh() {
        loadInvoices(resetPage = true)
    }

    /**
     * Pull-to-refresh: reloads from the first page while keeping the current rows on screen.
     */
    fun pullRefresh() {
        loadInvoices(resetPage = true, keepVisible = true)
    }

    /**
     * Connectivity returned. Reload when the list is empty, failed or shows local rows;
     * otherwise ask again for a next page that failed.
     */
    fun onReconnected() {
        val state = _uiState.value
        // Only rows built from local invoices carry an outboxId, so any such row means local data
        // is on screen.
        val needsReload = state.error != null || _invoices.value.isEmpty() ||
            _invoices.value.any { it.outboxId != null }
        // A next-page retry is attempted only when the list is otherwise fine.
        val retryNextPage = !needsReload && state.nextPageFailed
        FileLogger.i(
            TAG,
            "Invoice list: connection back — " +
                if (needsReload) "reloading (empty/failed/local rows)"
                else if (retryNextPage) "asking again for the next page that failed"
                else "list already from backend, not reloading",
        )
        if (needsReload) {
            clearError()
            loadInvoices(resetPage = true)
        } else if (retryNextPage) {
            loadMore()
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null, nextPageFailed = false)
    }

    fun retryLastAction() {
        clearError()
        refresh()
    }

    fun getInvoiceById(invoiceId: Int, onResult: (InvoiceListResponse) -> Unit) {
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) { invoiceService.getInvoiceById(invoiceId).execute() }
                // onResult is not called on a failed response, a missing body or an exception.
                response.body()?.data?.let(onResult)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ApiErrorHelper.reportException(e, "getInvoiceById")
            }
        }
    }
}
