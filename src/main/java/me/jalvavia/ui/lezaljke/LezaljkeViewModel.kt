package me.jalvavia.ui.lezaljke

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.io.InterruptedIOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.table.ReleaseChairRequest
import me.jalvavia.data.model.table.RentalArticle
import me.jalvavia.data.model.table.Section
import me.jalvavia.data.model.table.TableStatus
import me.jalvavia.data.remote.TableService
import me.jalvavia.data.sales.RoutedPrintOutcome
import me.jalvavia.data.sync.InvoiceSubmissionOutcome
import me.jalvavia.data.sync.RoutingPoller
import me.jalvavia.data.sync.TablesEvent
import me.jalvavia.ui.tables.RefreshFailureNotice
import me.jalvavia.ui.tables.refreshFailedText
import me.jalvavia.util.ApiErrorHelper
import me.jalvavia.util.NetworkErrorHandler
import me.jalvavia.util.log.FileLogger

/**
 * Izdavanje ležaljki: sections flagged `isLezaljke`, the chair board of the
 * selected section, and renting a chair, selling extras on it and releasing
 * it. Chair invoices carry `targetKind` so they can be routed to the main
 * terminal.
 */
class LezaljkeViewModel : ViewModel() {

    private val app = JalvaViaApplication.instance
    internal val tableService = app.apiClient.tableService
    internal val sessionManager = app.sessionManager
    private val submissionService = app.invoiceSubmissionService
    private val routingPoller = app.routingPoller

    private val tablesEventBus = app.tablesEventBus

    private val _sections = MutableStateFlow<List<Section>>(emptyList())
    val sections: StateFlow<List<Section>> = _sections.asStateFlow()

    private val _selectedSectionId = MutableStateFlow<Int?>(null)
    val selectedSectionId: StateFlow<Int?> = _selectedSectionId.asStateFlow()

    /** Board for the selected section, keyed by row id. */
    private val _chairs = MutableStateFlow<Map<Int, TableStatus>>(emptyMap())
    val chairs: StateFlow<Map<Int, TableStatus>> = _chairs.asStateFlow()

    /** Catalog rental articles, keyed by [RentalArticle.rentalArticleKind]. */
    private val _rentalArticles = MutableStateFlow<Map<String, RentalArticle>>(emptyMap())
    val rentalArticles: StateFlow<Map<String, RentalArticle>> = _rentalArticles.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    // Set while a rent / sell-extra / release runs; further operations
    // are ignored until it clears.
    private val _opInFlight = MutableStateFlow(false)
    val opInFlight: StateFlow<Boolean> = _opInFlight.asStateFlow()

    /** Number of post-op prints still running in the background. */
    private val _receiptsPrinting = MutableStateFlow(0)
    val receiptsPrinting: StateFlow<Int> = _receiptsPrinting.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * True once the selected section has answered a chair fetch. Until
     * then the grid shows a spinner instead of an empty board.
     */
    private val _chairsLoaded = MutableStateFlow(false)
    val chairsLoaded: StateFlow<Boolean> = _chairsLoaded.asStateFlow()

    /** Pull-to-refresh failure policy — see [RefreshFailureNotice]. */
    private val refreshNotice = RefreshFailureNotice()

    /**
     * Problem card text when the chair board could not be loaded and there
     * is no board to keep on screen. Cleared when a chairs fetch succeeds.
     */
    private val _chairsError = MutableStateFlow<String?>(null)
    val chairsError: StateFlow<String?> = _chairsError.asStateFlow()

    /** Transient feedback shown as a toast by the screen. */
    internal val _toast = MutableStateFlow<Toast?>(null)
    val toast: StateFlow<Toast?> = _toast.asStateFlow()

    fun setSearchQuery(q: String) {
        _searchQuery.value = q
    }

    fun consumeToast() { _toast.value = null }

    sealed class Toast {
        data class Success(val text: String) : Toast()
        data class Error(val text: String) : Toast()
        data class Info(val text: String) : Toast()
        data class NotPrinted(val text: String, val queued: Boolean) : Toast()
    }

    fun clearError() { _error.value = null }

    init {
        loadSections()
        loadRentalArticles()
        // Refresh the chairs whenever a table status change arrives.
        tablesEventBus.events
            .onEach { event ->
                if (event is TablesEvent.StatusChanged) {
                    FileLogger.d(TAG, "MQTT tableStatusChanged — refreshing chairs")
                    // Does nothing until a section is selected.
                    refresh()
                }
            }
            .launchIn(viewModelScope)
    }

    fun loadSections() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                val response = withContext(Dispatchers.IO) { tableService.getSections(sessionManager.getBusinessUnitId()).execute() }
                if (response.isSuccessful && response.body()?.data != null) {
                    val lezaljkeSections = response.body()!!.data
                        .filter { it.isLezaljke }
                        .sortedBy { it.id }
                    _sections.value = lezaljkeSections
                    // Only the first load picks a section. Reloads keep the operator's choice. The
                    // section with the lowest id is the default because of the sort above.
                    if (_selectedSectionId.value == null && lezaljkeSections.isNotEmpty()) {
                        _selectedSectionId.value = lezaljkeSections.first().id
                        loadChairs(lezaljkeSections.first().id)
                    }
                } else {
                    _error.value = ApiErrorHelper.reportHttpError(response, "Lezaljke.loadSections", "Greška pri učitavanju sekcija")
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a closed screen is not reported as a load error.
                throw e
            } catch (e: Exception) {
                ApiErrorHelper.reportException(e, "Lezaljke.loadSections")
                _error.value = NetworkErrorHandler.parseException(e).userMessage
            } finally {
                _isLoading.value = false
            }
        }
    }

    /** Failure is non-fatal, so it is only reported silently. */
    fun loadRentalArticles() {
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) { tableService.getRentalArticles().execute() }
                if (response.isSuccessful && response.body()?.data != null) {
                    // If two articles share a kind, the later one in the response wins.
                    _rentalArticles.value = response.body()!!.data.associateBy { it.rentalArticleKind }
                }
            } catch (e: Exception) {
                ApiErrorHelper.reportSilentFailure(e, "Lezaljke.loadRentalArticles")
            }
        }
    }

    fun selectSection(sectionId: Int) {
        // Selecting the section already shown does not refetch. Use refresh for that.
        if (_selectedSectionId.value == sectionId) return
        _selectedSectionId.value = sectionId
        // A section switch is a first load: the grid waits for it and a
        // failure there gets the problem card.
        _chairsLoaded.value = false
        _chairsError.value = null
        loadChairs(sectionId)
    }

    fun refresh() {
        val sid = _selectedSectionId.value ?: return
        loadChairs(sid)
    }

    /**
     * Operator-initiated refresh (the toolbar button). Same fetch as
     * [refresh], after telling [refreshNotice] that the operator asked.
     */
    fun refreshFromUser() {
        refreshNotice.asked()
        refresh()
    }

    /**
     * Operator-initiated retry off the problem card. The card is hidden up
     * front; a failure of this attempt sets it again.
     */
    fun retryChairs() {
        // Hidden up front so the spinner shows during the retry. A failure sets the card again
        // through chairsLoadFailed.
        _chairsError.value = null
        _chairsLoaded.value = false
        refresh()
    }

    private fun loadChairs(sectionId: Int) {
        // A fresh fetch supersedes any prior in-flight one, so an older
        // round-trip cannot overwrite the board after a newer one.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            _isRefreshing.value = true
            try {
                val response = withContext(Dispatchers.IO) { tableService.getChairsForSection(sectionId) }
                if (response.isSuccessful && response.body()?.data != null) {
                    val all = response.body()!!.data
                    // Keep chair rows and rows without a kind.
                    val nowChairs = all
                        .filter { it.isChair || it.kind == null }
                        .associateBy { it.id }
                    _chairs.value = nowChairs
                    // Remember which section the board on screen came from.
                    chairsSectionId = sectionId
                    logBoardRows(sectionId)
                    _chairsError.value = null
                    chairsLoadedAt = LocalTime.now()
                    refreshNotice.reset()
                    // The catalog may not have loaded yet (or failed); load it
                    // again so the chairs get their rental articles.
                    if (_rentalArticles.value.isEmpty()) {
                        FileLogger.i(TAG, "loadChairs: chairs back, rental articles missing — loading them")
                        loadRentalArticles()
                    }
                } else {
                    val detail = ApiErrorHelper.parseApiError(response, "")
                    chairsLoadFailed(
                        sectionId,
                        if (detail.isNotBlank()) "Nije moguće učitati ležaljke: $detail"
                        else "Nije moguće učitati ležaljke (${response.code()})",
                        "HTTP ${response.code()}",
                    )
                }
                // Last thing, after the board/error above is settled: the grid
                // can now tell "still loading" from "loaded and empty".
                _chairsLoaded.value = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An InterruptedIOException after this job was cancelled (a
                // newer load replaced it) is not a failure.
                val cancelledByReplace = (e is InterruptedIOException) && !isActive
                if (cancelledByReplace) {
                    return@launch
                }
                ApiErrorHelper.reportSilentFailure(e, "Lezaljke.loadChairs")
                chairsLoadFailed(
                    sectionId,
                    NetworkErrorHandler.parseException(e).userMessage,
                    e.javaClass.simpleName,
                )
                // A failed fetch also counts as loaded, so the spinner gives way to the card or
                // the kept board.
                _chairsLoaded.value = true
            } finally {
                // A job replaced by a newer load leaves the flag to that load.
                if (isActive) _isRefreshing.value = false
            }
        }
    }

    /**
     * A chairs fetch failed. Without a board of this section on screen the
     * failure gets the problem card. With one, the board stays and
     * [refreshNotice] decides whether a toast tells about it.
     */
    private fun chairsLoadFailed(sectionId: Int, message: String, reason: String) {
        // chairsSectionId changes only on a successful fetch. After a section switch it still
        // names the old section, so a failure on the new one gets the problem card instead of a
        // toast over another section's chairs.
        val hasBoard = chairsSectionId == sectionId
        if (!hasBoard) {
            FileLogger.w(TAG, "loadChairs failed ($reason) — error shown")
            // The problem card replaces the toast path, so the notice policy starts over for the
            // next board.
            refreshNotice.reset()
            _chairsError.value = message
            return
        }
        val tell = refreshNotice.shouldTell()
        FileLogger.w(
            TAG,
            "loadChairs failed ($reason) — kept the chairs on screen, " +
                if (tell) "told" else "already told",
        )
        if (tell) _toast.value = Toast.Error(refreshFailedText("Ležaljke nisu osvježene", chairsLoadedAt))
    }

    /** Last board logged by [logBoardRows], so an unchanged board is not
     *  logged again. */
    private var loggedBoardRows: String? = null

    /** Which section [_chairs] currently holds rows of, and when it was
     *  fetched. */
    private var chairsSectionId: Int? = null
    private var chairsLoadedAt: LocalTime? = null

    private var refreshJob: Job? = null

    private fun logBoardRows(sectionId: Int) {
        val rows = chairRowsSummary(_chairs.value.values)
        // The section id is part of the key, so identical rows in another section are still
        // logged.
        val key = "$sectionId|$rows"
        if (key == loggedBoardRows) return
        loggedBoardRows = key
        FileLogger.i(TAG, "loadChairs: board in $rows")
    }

    /** Catalog article governing this row, if any. */
    fun rentalArticleFor(chair: TableStatus): RentalArticle? =
        chair.kind?.let { _rentalArticles.value[it] }

    fun rentChair(chair: TableStatus, paymentType: String) {
        // One operation at a time.
        if (_opInFlight.value) return
        if (chair.isOccupied) {
            _toast.value = Toast.Error("Ležaljka je već izdata.")
            return
        }
        val rentalPrice = chair.rentalPrice
        // Null, zero and negative prices are all refused before any request is built.
        if (rentalPrice == null || rentalPrice <= 0.0) {
            _toast.value = Toast.Error("Cijena ležaljke nije definisana.")
            return
        }
        val article = rentalArticleFor(chair)
        // Rows without a kind never find an article, so they cannot be rented.
        if (article == null) {
            _toast.value = Toast.Error("Nije definisan artikal za izdavanje.")
            return
        }

        // BigDecimal.valueOf goes through the double's decimal string, so 4.005 becomes 4.005 and
        // then 4.01 at scale 2.
        val priceWithVat = BigDecimal.valueOf(rentalPrice).setScale(2, RoundingMode.HALF_UP)

        // With quantity one, the single payment equals the single line, so the invoice balances.
        val payment = InvoiceRequest.PaymentItem(
            type = paymentType,
            amount = priceWithVat,
        )
        submitChairInvoice(
            request = baseChairInvoice(chair).apply {
                lineItems = listOf(
                    InvoiceRequest.LineItem(
                        productId = article.id,
                        name = article.name,
                        quantity = BigDecimal.ONE,
                        unitPriceWithVat = priceWithVat,
                        vatGroupId = article.vatGroupId,
                        measureUnitId = article.measureUnitId,
                    ),
                )
                paymentItems = listOf(payment)
            },
            successLabel = "${if (chair.isCanopy) "Baldahin" else "Ležaljka"} ${chair.label} ${if (chair.isCanopy) "izdat" else "izdata"}",
        )
    }

    /**
     * Fiscalises an operator-built [items] cart against this chair and pays
     * it with [paymentType].
     */
    fun sellExtra(
        chair: TableStatus,
        items: List<InvoiceRequest.LineItem>,
        paymentType: String,
    ) {
        if (_opInFlight.value) return
        if (items.isEmpty()) {
            _toast.value = Toast.Error("Korpa je prazna")
            return
        }
        // Lines are summed unrounded and rounded once at the end. A line without a unit price
        // counts as zero. Example: 2 × 3.50 + 3 × 0.335 = 8.005, which becomes 8.01.
        val total = items.fold(BigDecimal.ZERO) { acc, item ->
            acc + (item.unitPriceWithVat ?: BigDecimal.ZERO) * item.quantity
        }.setScale(2, RoundingMode.HALF_UP)

        submitChairInvoice(
            request = baseChairInvoice(chair).apply {
                lineItems = items
                paymentItems = listOf(
                    InvoiceRequest.PaymentItem(
                        type = paymentType,
                        amount = total,
                    ),
                )
            },
            successLabel = "Prodaja na ${if (chair.isCanopy) "baldahin" else "ležaljku"} ${chair.label}",
        )
    }

    fun releaseChair(chair: TableStatus) {
        if (_opInFlight.value) return
        val successMsg = "${if (chair.isCanopy) "Baldahin" else "Ležaljka"} ${chair.label} ${if (chair.isCanopy) "oslobođen" else "oslobođena"}"
        viewModelScope.launch {
            _opInFlight.value = true
            try {
                val response = withContext(Dispatchers.IO) {
                    tableService.releaseChair(chair.id, ReleaseChairRequest(UUID.randomUUID().toString())).execute()
                }
                if (response.isSuccessful && response.body()?.data != null) {
                    val status = response.body()!!.data
                    // When `accepted` is false the release is treated as finished here. When it is
                    // true, the result comes from the routing poll on the correlation id.
                    if (!status.accepted) {
                        _toast.value = Toast.Success(successMsg)
                        refresh()
                    } else {
                        // Routed to the main terminal: wait for its answer.
                        when (val result = routingPoller.poll(status.correlationId)) {
                            is RoutingPoller.Result.Success ->
                                _toast.value = Toast.Success(successMsg)
                            is RoutingPoller.Result.Failed ->
                                _toast.value = Toast.Error(
                                    result.response.error ?: "Oslobađanje nije uspjelo na glavnom terminalu",
                                )
                            is RoutingPoller.Result.Timeout ->
                                _toast.value = Toast.Error("Glavni terminal ne odgovara — pokušajte ponovo")
                            is RoutingPoller.Result.Unknown ->
                                _toast.value = Toast.Error(
                                    "Nepoznat odgovor glavnog terminala (${result.status})",
                                )
                        }
                        // The board is reloaded after every poll result, failures and timeouts
                        // included, since the main terminal may have released the chair anyway.
                        refresh()
                    }
                } else {
                    // An HTTP failure leaves the board as it is.
                    _toast.value = Toast.Error(ApiErrorHelper.parseApiError(response, "Oslobađanje nije uspjelo"))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ApiErrorHelper.reportException(e, "Lezaljke.releaseChair")
                _toast.value = Toast.Error(NetworkErrorHandler.parseException(e).userMessage)
            } finally {
                _opInFlight.value = false
            }
        }
    }

    private fun baseChairInvoice(chair: TableStatus): InvoiceRequest = InvoiceRequest().apply {
        businessUnitId = sessionManager.getBusinessUnitId()
        posTerminalId = sessionManager.getTerminalId()
        invType = "INVOICE"
        tableId = chair.id
        targetKind = chair.kind
        // One date feeds both fields, so the deadline and the tax period cannot disagree across
        // midnight. The deadline is today as yyyy-MM-dd, and the period is month then four-digit
        // year.
        val today = LocalDate.now()
        payDeadline = today.format(PAY_DEADLINE_FMT)
        taxPeriod = today.format(TAX_PERIOD_FMT)
        // A new routing key for every invoice built, so every rent or sale gets its own key.
        routingIdempotencyKey = UUID.randomUUID().toString()
    }

    /**
     * Shared runner for the two chair-invoice paths ([rentChair] and
     * [sellExtra]): submits the invoice, follows a routed answer with a
     * routing poll, and on success hands the print to [printThenTell],
     * which from then on owns clearing [opInFlight].
     */
    private fun submitChairInvoice(request: InvoiceRequest, successLabel: String) {
        viewModelScope.launch {
            _opInFlight.value = true
            var handedOff = false
            try {
                // One fresh key per submit call, used both as the request's offline idempotency
                // key and as the occurrence passed to submit. A second tap after a failure
                // therefore builds a new occurrence rather than replaying this one.
                val occurrenceForAddendum = UUID.randomUUID().toString()
                request.offlineIdempotencyKey = occurrenceForAddendum
                val outcome = submissionService.submit(request, occurrenceForAddendum)
                val postOp = when (outcome) {
                    is InvoiceSubmissionOutcome.Online.Routed ->
                        submissionService.pollRouting(outcome.correlationId, outcome.preSigned)
                    else -> outcome
                }
                when (postOp) {
                    is InvoiceSubmissionOutcome.Online.RoutedSuccess -> {
                        // Set before printThenTell runs. From here on the finally below leaves the
                        // flag alone, and a cancellation is rethrown instead of being shown as a
                        // failure.
                        handedOff = true
                        printThenTell(successLabel) { printRoutedSuccess(postOp) }
                    }
                    is InvoiceSubmissionOutcome.Online.Success -> {
                        handedOff = true
                        printThenTell(successLabel) { printSuccess(postOp) }
                    }
                    is InvoiceSubmissionOutcome.Online.RoutedFailed -> {
                        // A refusal from the main terminal may follow a change in the chair's
                        // state there, so the board is reloaded.
                        _toast.value = Toast.Error(postOp.routing.error ?: "Glavni terminal je odbio operaciju")
                        refresh()
                    }
                    is InvoiceSubmissionOutcome.Online.Failed -> {
                        _toast.value = Toast.Error(postOp.fiscalError.displayMessage)
                    }
                    is InvoiceSubmissionOutcome.Online.Routed -> {
                        // Still routed after polling: no answer from the main terminal.
                        _toast.value = Toast.Error("Glavni terminal ne odgovara — pokušajte ponovo")
                    }
                    is InvoiceSubmissionOutcome.Rejected.OfflineExpired -> {
                        _toast.value = Toast.Error(postOp.message)
                    }
                    is InvoiceSubmissionOutcome.Rejected.Held -> {
                        _toast.value = Toast.Error(postOp.message)
                    }
                    is InvoiceSubmissionOutcome.Rejected.RoutingTimeout -> {
                        _toast.value = Toast.Error("Glavni terminal ne odgovara — pokušajte ponovo")
                    }
                    is InvoiceSubmissionOutcome.Rejected.UnknownRoutingStatus -> {
                        _toast.value = Toast.Error(
                            "Nepoznat status sa glavnog terminala (${postOp.status})",
                        )
                    }
                    is InvoiceSubmissionOutcome.Rejected.FatalError -> {
                        _toast.value = Toast.Error(postOp.message)
                    }
                    is InvoiceSubmissionOutcome.Offline.Pending -> {
                        // A chair invoice should never be queued offline;
                        // log and report it loudly.
                        val msg =
                            "BUG: chair invoice reached the outbox (${postOp.invoiceNumber}) — signed and queued, not printed"
                        FileLogger.e(TAG, msg)
                        ApiErrorHelper.reportException(IllegalStateException(msg), "Lezaljke.chairInvoiceQueued")
                        _toast.value = Toast.Error("Ležaljke zahtijevaju internet konekciju")
                    }
                }
            } catch (e: Exception) {
                // Once the print is handed off, a cancellation is rethrown
                // instead of being shown as an error.
                if (e is CancellationException && handedOff) throw e
                ApiErrorHelper.reportException(e, "Lezaljke.submitChairInvoice")
                _toast.value = Toast.Error(NetworkErrorHandler.parseException(e).userMessage)
            } finally {
                // After the hand-off printThenTell has already cleared the flag.
                if (!handedOff) _opInFlight.value = false
            }
        }
    }

    /**
     * Ends the operation for the operator, then runs [print] on IO outside
     * cancellation while [receiptsPrinting] counts it, tells the outcome,
     * and refreshes the board once the print has settled.
     */
    private suspend fun printThenTell(
        successLabel: String,
        print: suspend () -> RoutedPrintOutcome,
    ) {
        // The operation ends for the operator before the receipt prints, so the next rent, sale or
        // release can start while this receipt is still printing in the background.
        _opInFlight.value = false
        // First refresh shows the rented or sold state at once. The one after the print runs once
        // it has settled.
        refresh()
        // Incremented before the try so the finally always balances it, even when print() throws.
        // The count returns to zero once every background print has settled.
        _receiptsPrinting.update { it + 1 }
        try {
            // NonCancellable lets the print and its outcome toast finish even if viewModelScope is
            // cancelled meanwhile. An exception from print() still reaches the catch in
            // submitChairInvoice, which reports it as an error toast.
            withContext(kotlinx.coroutines.Dispatchers.IO + NonCancellable) {
                PrintThenTell(print, this@LezaljkeViewModel, successLabel)(this)
            }
        } finally {
            // Runs even when print() throws, keeping receiptsPrinting from drifting upward.
            _receiptsPrinting.update { it - 1 }
        }
        refresh()
    }

    private suspend fun printRoutedSuccess(outcome: InvoiceSubmissionOutcome.Online.RoutedSuccess) = RoutedSourcePrint(outcome)()

    private suspend fun printSuccess(outcome: InvoiceSubmissionOutcome.Online.Success) = ReceiptDirectPrint(outcome)()

    companion object {
        private const val TAG = "LezaljkeViewModel"

        /**
         * DateTimeFormatter is immutable and thread-safe, so one shared instance serves every
         * invoice.
         */
        private val PAY_DEADLINE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        private val TAX_PERIOD_FMT = DateTimeFormatter.ofPattern("MM/yyyy")
    }
}
