package me.jalvavia.ui.sales.compose

import android.app.Application
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bugsnag.android.Bugsnag
import com.google.gson.Gson
import java.io.InterruptedIOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.SocketTimeoutException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.util.Comparator
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.jalvavia.data.local.PriceListSelectionStore
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.local.TerminalConfigStore
import me.jalvavia.data.local.offline.OfflineDataStore
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.InvoiceType
import me.jalvavia.data.model.PaymentMethod
import me.jalvavia.data.model.PriceList
import me.jalvavia.data.model.Product
import me.jalvavia.data.model.article.Category
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.invoice.InvoiceResponse
import me.jalvavia.data.model.invoice.RoutingStatusResponse
import me.jalvavia.data.model.sync.SyncArticleNote
import me.jalvavia.data.model.sync.SyncVatGroup
import me.jalvavia.data.model.table.TableModeContext
import me.jalvavia.data.remote.InvoiceService
import me.jalvavia.data.repository.ArticleNoteRepository
import me.jalvavia.data.repository.CartRepository
import me.jalvavia.data.sales.CartCalculator
import me.jalvavia.data.sales.DiplomatPricing
import me.jalvavia.data.sales.InvoiceComposition
import me.jalvavia.data.sales.InvoiceRequestBuilder
import me.jalvavia.data.sales.PriceListResolutionReason
import me.jalvavia.data.sales.Receipt
import me.jalvavia.data.sales.ReceiptSynthesizer
import me.jalvavia.data.sales.ScaleLabel
import me.jalvavia.data.sales.ScaleLabelProblem
import me.jalvavia.data.sales.ScaleLabelStop
import me.jalvavia.data.sales.ScanStopMessage
import me.jalvavia.data.sales.StoredPriceListSelection
import me.jalvavia.data.sales.SummaryBuyerSource
import me.jalvavia.data.sales.TableDiplomatPreselect
import me.jalvavia.data.sales.VatExemptionPricing
import me.jalvavia.data.sales.carriesCategories
import me.jalvavia.data.sales.cartMergeTarget
import me.jalvavia.data.sales.chooseSummaryBuyer
import me.jalvavia.data.sales.diplomatSummaryRefusal
import me.jalvavia.data.sales.normalizeUnitCode
import me.jalvavia.data.sales.parseScaleLabel
import me.jalvavia.data.sales.productsInCategory
import me.jalvavia.data.sales.resolveSelectedPriceList
import me.jalvavia.data.sales.scaleLabelAddedMessage
import me.jalvavia.data.sales.scaleLabelNeededUnit
import me.jalvavia.data.sales.scaleLabelStopMessage
import me.jalvavia.data.sales.seedPriceListIdFor
import me.jalvavia.data.sales.tableDiplomatPreselect
import me.jalvavia.data.sales.toReceipt
import me.jalvavia.data.sales.toRoutedSourcePrintReceipt
import me.jalvavia.data.sync.CashDepositCheckService
import me.jalvavia.data.sync.CertificateExpiryService
import me.jalvavia.data.sync.CompanyTaxStatusService
import me.jalvavia.data.sync.CustomerSearchService
import me.jalvavia.data.sync.InvoiceSubmissionOutcome
import me.jalvavia.data.sync.InvoiceSubmissionService
import me.jalvavia.data.sync.SalesCatalogMemory
import me.jalvavia.data.sync.SalesCatalogService
import me.jalvavia.data.sync.ScaleLabelLookup
import me.jalvavia.data.sync.ShutoffCard
import me.jalvavia.data.sync.TablesEvent
import me.jalvavia.data.sync.TablesEventBus
import me.jalvavia.data.sync.UnansweredSaleAnswer
import me.jalvavia.data.sync.toContact
import me.jalvavia.util.ApiErrorHelper
import me.jalvavia.util.FiscalErrorParser
import me.jalvavia.util.NetworkErrorHandler
import me.jalvavia.util.PosBusinessDay
import me.jalvavia.util.buyerIdProblem
import me.jalvavia.util.foreignTinWarning
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.searchFoldMatches

/**
 * tableMode and tablesEventBus default to null, so this view model can be created without any
 * table context.
 */
class InvoiceViewModel(
    application: Application,
    internal val sessionManager: SessionManager,
    internal val settingsManager: SettingsManager,
    internal val terminalConfigStore: TerminalConfigStore,
    internal val offlineDataStore: OfflineDataStore,
    internal val invoiceService: InvoiceService,
    private val cartRepository: CartRepository,
    private val invoiceRequestBuilder: InvoiceRequestBuilder,
    private val receiptSynthesizer: ReceiptSynthesizer,
    private val salesCatalogService: SalesCatalogService,
    private val cashDepositCheckService: CashDepositCheckService,
    private val customerSearchService: CustomerSearchService,
    internal val invoiceSubmissionService: InvoiceSubmissionService,
    private val certificateExpiryService: CertificateExpiryService,
    private val companyTaxStatusService: CompanyTaxStatusService,
    private val articleNoteRepository: ArticleNoteRepository,
    internal val tableMode: TableModeContext? = null,
    private val tablesEventBus: TablesEventBus? = null
) : AndroidViewModel(application) {

    companion object {
        /**
         * 60 000 ms is one minute. An IKOF consumed at time t stays in recentlyConsumedIkofs for
         * that window.
         */
        private const val CONSUMED_HIDE_WINDOW_MS = 60000L
        /**
         * Public so the UI can show the same text the view model uses when open orders are still
         * loading or could not be read.
         */
        const val OPEN_ORDERS_NOT_LOADED_MESSAGE = "Orderi ovog stola se jo\u0161 u\u010ditavaju \u2014 naplata je mogu\u0107a \u010dim se u\u010ditaju."
        const val OPEN_ORDERS_READ_FAILED_MESSAGE = "Orderi ovog stola nisu u\u010ditani, pa ne znamo da li sto ve\u0107 ima otvoren ra\u010dun. U\u010ditavaju se ponovo \u2014 poku\u0161ajte naplatu za trenutak."
        /**
         * This timeout is in seconds, unlike the millisecond constants around it: 5 means five
         * seconds.
         */
        private const val SUMMARY_BUYER_LOOKUP_TIMEOUT_S = 5L
        private const val TAG = "InvoiceViewModel"
        /**
         * The UNANSWERED_* values are in milliseconds. The lookup pause is 1.5 s, the reminder and
         * silent lookup windows are 4 s and 6 s, and the open-dialog window is 120 000 ms, which
         * is two minutes, checked every 4 s.
         */
        private const val UNANSWERED_LOOKUP_PAUSE_MS = 1500L
        private const val UNANSWERED_OPEN_DIALOG_INTERVAL_MS = 4000L
        private const val UNANSWERED_OPEN_DIALOG_WINDOW_MS = 120000L
        private const val UNANSWERED_REMINDER_LOOKUP_WINDOW_MS = 4000L
        private const val UNANSWERED_SILENT_LOOKUP_WINDOW_MS = 6000L
        /**
         * One second, measured from cartBackByUndoAt.
         */
        private const val UNDO_PAY_GUARD_MS = 1000L

        /**
         * Built from a string so the value is exactly one hundredth. BigDecimal(0.01) from a
         * double would carry the binary approximation instead.
         */
        val PAY_TOTAL_TOLERANCE: BigDecimal = BigDecimal("0.01")
    }

    private val priceListSelectionStore = PriceListSelectionStore(application)

    /**
     * Each private MutableStateFlow is exposed only as a read-only StateFlow, so callers outside
     * this view model cannot emit into it.
     */
    internal val _uiState = MutableStateFlow<InvoiceUiState>(InvoiceUiState.Loading)
    val uiState: StateFlow<InvoiceUiState> = _uiState

    internal val _cart = MutableStateFlow<List<CartItem>>(emptyList())
    val cart: StateFlow<List<CartItem>> = _cart

    private val _restoredCartAt = MutableStateFlow<String?>(null)
    val restoredCartAt: StateFlow<String?> = _restoredCartAt

    // Captured at construction: cart restore applies only outside table mode.
    private var cartRestorePending = tableMode == null

    private var emptiedCart: EmptiedCart? = null
    private var emptiedCartSeq = 0L

    private val _emptiedCartNotice = MutableStateFlow<EmptiedCartNotice?>(null)
    val emptiedCartNotice: StateFlow<EmptiedCartNotice?> = _emptiedCartNotice

    private val _pendingNewSegment = MutableStateFlow(false)
    val pendingNewSegment: StateFlow<Boolean> = _pendingNewSegment
    val segmentsEnabled: StateFlow<Boolean> = settingsManager.segmentsEnabled

    internal val _globalDiscountPercent = MutableStateFlow(0.0)
    val globalDiscountPercent: StateFlow<Double> = _globalDiscountPercent

    private val _isCartExpanded = MutableStateFlow(false)
    val isCartExpanded: StateFlow<Boolean> = _isCartExpanded

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery

    internal var lastSubmittedCartSignature: String? = null

    /**
     * These hold the choices of a payment in progress. They are plain vars, not flows, so changing
     * them never emits to the UI, and anything the screen must show has to be copied into a
     * StateFlow.
     */
    internal var pendingPaymentItems: List<InvoiceRequest.PaymentItem>? = null
    internal var lastSubmittedPaymentItems: List<InvoiceRequest.PaymentItem>? = null
    internal var unknownOutcomeReplayItems: List<InvoiceRequest.PaymentItem>? = null
    private var pendingInvoiceType: InvoiceType? = null
    private var pendingPaymentDetails: PaymentDetailsData? = null
    private var pendingCustomer: Contact? = null
    private var pendingNote: String? = null
    private var pendingTransactionDate: LocalDate? = null
    private var pendingPaymentDate: LocalDate? = null
    private var pendingTaxPeriod: YearMonth? = null

    internal var unansweredSale: UnansweredSale? = null

    private var unansweredLookupJob: Job? = null

    private var lastSubmissionStartedAt: LocalTime? = null

    private var changeModalConfirmed = false

    private val _selectedInvoiceType = MutableStateFlow<InvoiceType?>(null)
    val selectedInvoiceType: StateFlow<InvoiceType?> = _selectedInvoiceType

    private val _selectedPaymentMethod = MutableStateFlow<PaymentMethod?>(null)
    val selectedPaymentMethod: StateFlow<PaymentMethod?> = _selectedPaymentMethod

    internal val _selectedCustomer = MutableStateFlow<Contact?>(null)
    val selectedCustomer: StateFlow<Contact?> = _selectedCustomer

    internal val _customers = MutableStateFlow<List<Contact>>(emptyList())
    val customers: StateFlow<List<Contact>> = _customers

    /**
     * Starts as null, which stays distinguishable from an empty list of groups.
     */
    internal val _zeroVatGroups = MutableStateFlow<List<SyncVatGroup>?>(null)
    val zeroVatGroups: StateFlow<List<SyncVatGroup>?> = _zeroVatGroups

    private val _savedNotes = MutableStateFlow<List<String>>(emptyList())
    val savedNotes: StateFlow<List<String>> = _savedNotes

    private val _notePresetSaveResult = MutableStateFlow<Boolean?>(null)
    val notePresetSaveResult: StateFlow<Boolean?> = _notePresetSaveResult

    private var categoryFilterIsLocal = false
    private var searchSpansAllCategories = false

    // Data
    private val _allProducts = MutableStateFlow<List<Product>>(emptyList())
    private var loadProductsJob: Job? = null

    private val _priceLists = MutableStateFlow<List<PriceList>>(emptyList())
    val priceLists: StateFlow<List<PriceList>> = _priceLists
    private var defaultPriceList: PriceList? = null

    internal val _categories = MutableStateFlow<List<Category>>(emptyList())
    val categories: StateFlow<List<Category>> = _categories
    /**
     * compareBy uses the natural order of name, so for String names the order is by UTF-16 code,
     * not by locale. Uppercase sorts before lowercase ("Zeta" before "apple"), and letters such as
     * "Č" sort after "Z".
     */
    internal val categoryDisplayOrder: Comparator<Category> = compareBy { it.name }

    private val _selectedCategory = MutableStateFlow<Category?>(null)
    val selectedCategory: StateFlow<Category?> = _selectedCategory
    private val _selectedPriceList = MutableStateFlow<PriceList?>(null)
    val selectedPriceList: StateFlow<PriceList?> = _selectedPriceList

    // Filtered products for search
    internal val _filteredProducts = MutableStateFlow<List<Product>>(emptyList())
    val filteredProducts: StateFlow<List<Product>> = _filteredProducts

    // Barcode scanner
    private val _barcodeScanFeedback = MutableStateFlow<BarcodeScanFeedback?>(null)
    val barcodeScanFeedback: StateFlow<BarcodeScanFeedback?> = _barcodeScanFeedback

    private var serverSearchJob: Job? = null

    private val _scanStop = MutableStateFlow<ScanStopMessage?>(null)
    val scanStop: StateFlow<ScanStopMessage?> = _scanStop

    /**
     * Built on first use only. Kotlin's default lazy is synchronized, so concurrent first reads
     * still create a single instance.
     */
    private val scaleLabelLookup by lazy { ScaleLabelLookup(invoiceService, OfflineStatusProbe, ScaleLabelCatalogLookup(this)) }

    // Payment dialogs
    private val _showPaymentMethodDialog = MutableStateFlow(false)
    val showPaymentMethodDialog: StateFlow<Boolean> = _showPaymentMethodDialog
    private val _showPaymentDetailsDialog = MutableStateFlow(false)
    val showPaymentDetailsDialog: StateFlow<Boolean> = _showPaymentDetailsDialog
    private val _showCustomerSelectionDialog = MutableStateFlow(false)
    val showCustomerSelectionDialog: StateFlow<Boolean> = _showCustomerSelectionDialog

    // Whether cashiers may defer a deposit entry; defaults to true.
    internal val _allowDeferDeposit = MutableStateFlow(true)
    val allowDeferDeposit: StateFlow<Boolean> = _allowDeferDeposit

    internal val _isCheckingDepositOnLoad = MutableStateFlow(false)
    val isCheckingDepositOnLoad: StateFlow<Boolean> = _isCheckingDepositOnLoad

    internal val _isCheckingDepositBeforeInvoice = MutableStateFlow(false)
    val isCheckingDepositBeforeInvoice: StateFlow<Boolean> = _isCheckingDepositBeforeInvoice

    // Cash Deposit
    internal val _showCashDepositDialog = MutableStateFlow(false)
    val showCashDepositDialog: StateFlow<Boolean> = _showCashDepositDialog
    private val _showChangeModal = MutableStateFlow<BigDecimal?>(null)
    val showChangeModal: StateFlow<BigDecimal?> = _showChangeModal
    /**
     * An AtomicBoolean lets the flag be tested and set in one step even when touched from more
     * than one thread.
     */
    private val isRegisteringDeposit = AtomicBoolean(false)

    // Loading state
    internal val _isSubmitting = MutableStateFlow(false)
    val isSubmitting: StateFlow<Boolean> = _isSubmitting

    internal val unknownOutcomeGuard = UnknownOutcomeGuard()

    internal val _unknownOutcomePrompt = MutableStateFlow<UnknownOutcomePrompt?>(null)
    val unknownOutcomePrompt: StateFlow<UnknownOutcomePrompt?> = _unknownOutcomePrompt
    private val _invoiceSuccess = MutableStateFlow<Receipt?>(null)
    val invoiceSuccess: StateFlow<Receipt?> = _invoiceSuccess
    internal val _tableOpDone = MutableStateFlow(false)
    val tableOpDone: StateFlow<Boolean> = _tableOpDone

    // Time the cart was last brought back by undo; see UNDO_PAY_GUARD_MS
    @Volatile
    private var cartBackByUndoAt: Long = 0L

    private val _invoiceLineItems = MutableStateFlow<List<InvoiceRequest.LineItem>>(emptyList())
    val invoiceLineItems: StateFlow<List<InvoiceRequest.LineItem>> = _invoiceLineItems
    private val _invoiceCustomer = MutableStateFlow<Contact?>(null)
    val invoiceCustomer: StateFlow<Contact?> = _invoiceCustomer
    private val _invoiceNote = MutableStateFlow<String?>(null)
    val invoiceNote: StateFlow<String?> = _invoiceNote
    private val _invoicePaymentItems = MutableStateFlow<List<InvoiceRequest.PaymentItem>>(emptyList())
    val invoicePaymentItems: StateFlow<List<InvoiceRequest.PaymentItem>> = _invoicePaymentItems
    private val _pendingSplitPaymentItems = MutableStateFlow<List<InvoiceRequest.PaymentItem>>(emptyList())

    internal val _certificateExpiry = MutableStateFlow<CertificateExpiryState?>(null)
    val certificateExpiry: StateFlow<CertificateExpiryState?> = _certificateExpiry

    private val _shutoffCard = MutableStateFlow<ShutoffCard?>(null)
    val shutoffCard: StateFlow<ShutoffCard?> = _shutoffCard

    private val _openOrders = MutableStateFlow<List<InvoiceListResponse>>(emptyList())
    // IKOF -> time it was consumed; see CONSUMED_HIDE_WINDOW_MS
    internal val recentlyConsumedIkofs = MutableStateFlow<Map<String, Long>>(emptyMap())
    val openOrders: StateFlow<List<InvoiceListResponse>> = _openOrders
    private val _isLoadingOpenOrders = MutableStateFlow(false)
    val isLoadingOpenOrders: StateFlow<Boolean> = _isLoadingOpenOrders
    /**
     * Kept apart from the loading flag so a reload after a successful first read is not shown as
     * the first read. With loading true and loaded true, firstOpenOrdersReadInFlight stays false.
     */
    private val _openOrdersLoaded = MutableStateFlow(false)
    val openOrdersLoaded: StateFlow<Boolean> = _openOrdersLoaded

    // True while the first read of the table's open orders has not finished yet
    val firstOpenOrdersReadInFlight: StateFlow<Boolean> =
        combine(_isLoadingOpenOrders, _openOrdersLoaded) { loading, loaded -> loading && !loaded }
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)


    val companyNote: String?
        get() = sessionManager.getCompanyNote()

    /**
     * Property initializers and this block run in source order. Every flow declared above is
     * already set when these calls run, isRegisteringDeposit included.
     */
    init {
        loadPriceLists()
        loadExemptVatGroups()
        loadCompanyTaxStatus()
        refreshSavedNotes()
        // In the retail branch, the dialog listener is registered before the load-time deposit
        // check. If that check opens the dialog, the shutoff card refresh still fires. The
        // collector also sees the initial false, which does nothing.
        if (tableMode == null) {
            // Refresh the shutoff card whenever the cash deposit dialog opens
            _showCashDepositDialog.onEach { isOpen ->
            if (isOpen) refreshShutoffCard()
        }.launchIn(viewModelScope)
        // The load-time deposit check and the certificate check run only outside table mode. A
        // table session never triggers them from here.
        checkInitialDepositOnPageLoad()
        checkCertificateExpiry()
        } else {
            // Inside this else branch tableMode is smart-cast to non-null, so tableId and
            // tableLabel need no null checks.
            FileLogger.i(
                "InvoiceViewModel",
                "InvoiceVM started in Atlas Fly mode for table " +
                    "${tableMode.tableId} (${tableMode.tableLabel})"
            )
            // The open orders are read once up front, so the banner fills without waiting for an
            // event. When tablesEventBus is null, no subscription is made and this is the only
            // load triggered here.
            refreshOpenOrders()
            // Refresh open orders when this table's status changes; an empty
            // id list means all tables.
            tablesEventBus?.events
                ?.onEach { event ->
                    when (event) {
                        is TablesEvent.StatusChanged ->
                            if (event.tableIds.isEmpty() || event.tableIds.contains(tableMode.tableId)) {
                                // Status changes that name only other tables are ignored, as are
                                // all other event types.
                                refreshOpenOrders()
                            }
                        else -> Unit
                    }
                }
                ?.launchIn(viewModelScope)
        }
    }

    fun clearBarcodeScanFeedback() {
        _barcodeScanFeedback.value = null
    }

    fun dismissScanStop() {
        _scanStop.value = null
    }

    /** Locally stored zero-rate VAT groups that carry an exemption code; empty when tax is off. */
    private fun offlineExemptVatGroups(): List<SyncVatGroup> =
        if (!sessionManager.isTaxEnabled()) {
            emptyList()
        } else {
            offlineDataStore.getVatGroups().filter { group ->
                val percentage = group.percentage.toBigDecimalOrNull() ?: BigDecimal.ZERO
                percentage.compareTo(BigDecimal.ZERO) == 0 && !group.exemptionCode.isNullOrBlank()
            }
        }

    fun consumeNotePresetSaveResult() {
        _notePresetSaveResult.value = null
    }

    private fun cachedSavedNotes(): List<String> = articleNoteRepository.cached().toNoteTexts()

    /** Trimmed, non-empty note texts without duplicates, in their original order. */
    private fun List<SyncArticleNote>.toNoteTexts(): List<String> =
        map { it.text.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

    private fun refreshSavedNotes() {
        viewModelScope.launch {
            // A null refresh result leaves the current list in place.
            val notes = articleNoteRepository.refresh() ?: return@launch
            _savedNotes.value = notes.toNoteTexts()
        }
    }

    fun saveNotePreset(text: String) {
        val normalized = ArticleNoteRepository.normalize(text)
        // Input that normalizes to empty sends nothing and leaves the save-result flag untouched.
        if (normalized.isEmpty()) return
        viewModelScope.launch {
            val notes = articleNoteRepository.savePreset(normalized)
            if (notes != null) {
                _savedNotes.value = notes.toNoteTexts()
            }
            // Set on every attempt, so false signals a failed save while the note list stays as it
            // was.
            _notePresetSaveResult.value = notes != null
        }
    }

    /**
     * Resetting to false keeps a finished table operation from being handled again when the flag
     * is observed anew.
     */
    fun consumeTableOpDone() {
        _tableOpDone.value = false
    }

    private fun refreshShutoffCard() {
        // Any exception from the service is logged by class name only, and the card becomes null.
        _shutoffCard.value = try {
            cashDepositCheckService.currentShutoffCard()
        } catch (e: Exception) {
            FileLogger.w(
                "InvoiceViewModel",
                "Shut-off card read failed \u2014 the deposit dialog shows none: ${e::class.simpleName}",
            )
            null
        }
    }

    private fun checkCertificateExpiry() {
        // certificateExpiry is written only here, so a status other than ExpiringSoon or Expired
        // always clears it to null. For example, ExpiringSoon with 5 days left gives 5, and
        // Expired 3 days ago gives -3.
        viewModelScope.launch(Dispatchers.IO) {
            // Days are negative once the certificate has expired.
            val state = when (val status = certificateExpiryService.check()) {
                is CertificateExpiryService.ExpiryStatus.ExpiringSoon ->
                    CertificateExpiryState(status.daysLeft, status.expiryDateDisplay)
                is CertificateExpiryService.ExpiryStatus.Expired ->
                    CertificateExpiryState(-status.daysOverdue, status.expiryDateDisplay)
                else -> null
            }
            // The check runs on IO, and its result is published from the main dispatcher.
            withContext(Dispatchers.Main) {
                (certificateExpiry as MutableStateFlow<CertificateExpiryState?>).value = state
            }
        }
    }

    fun loadPriceLists() {
        val businessDayKey = PosBusinessDay.key()
        val storageKey = priceListScopeKey()
        val storedSelection = priceListSelectionStore.read(storageKey)
        val seedPriceListId = seedPriceListIdFor(storedSelection, businessDayKey)

        val cacheKey = catalogScopeKey()
        val snap = salesCatalogService.cachedSnapshot(cacheKey, seedPriceListId)
        // The loading state is shown only when no cached snapshot exists; with a snapshot, the
        // cached catalog is shown at once below and the network load only revalidates it.
        if (snap == null) _uiState.value = InvoiceUiState.LoadingProducts

        // Cancelling the earlier load keeps a slower, stale result from overwriting the newer one.
        loadProductsJob?.cancel()
        loadProductsJob = viewModelScope.launch(Dispatchers.IO) {
            val result = salesCatalogService.loadInitial(seedPriceListId, cacheKey)
            withContext(Dispatchers.Main) {
                PriceListsApplier(result, snap, this@InvoiceViewModel, storedSelection, seedPriceListId, businessDayKey)()
            }
        }

        // When this runs on the main thread, the cached snapshot is applied before the launched
        // job can resume on Main with the fresh result.
        if (snap != null) {
            FileLogger.i("InvoiceViewModel", "[Catalog] shown from memory (${snap.products.size} products) — revalidating")
            applyCatalog(snap, storedSelection, seedPriceListId, businessDayKey, isRefresh = false)
        }
    }

    internal fun applyCatalog(
        snap: SalesCatalogService.CatalogSnapshot,
        storedSelection: StoredPriceListSelection?,
        seedPriceListId: Int?,
        today: String,
        isRefresh: Boolean
    ) {
        _priceLists.value = snap.priceLists
        this.defaultPriceList = snap.defaultPriceList

        applyResolvedPriceList(storedSelection, snap.priceLists, today)

        _categories.value = snap.categories.sortedWith(categoryDisplayOrder)
        publishProducts(snap.products, fullList = true)

        // The snapshot's products belong to the seed price list; reload when the resolved list differs.
        val shownPriceListId = _selectedPriceList.value?.id
        // Compares the resolved list with the seed list, or with the snapshot's default when there
        // is no seed. A null resolution never triggers a reload. For example, seed 3 with resolved
        // 5 reloads, but seed null with default 5 and resolved 5 does not.
        val needsProductReload = shownPriceListId != null &&
            shownPriceListId != (seedPriceListId ?: snap.defaultPriceList?.id)
        if (needsProductReload) {
            FileLogger.w("InvoiceViewModel", "[PriceList] seed/resolution mismatch: seed=$seedPriceListId resolved=$shownPriceListId — reloading products")
            loadProducts()
        }
        _savedNotes.value = cachedSavedNotes()
        // A refresh leaves the UI state and cart as they are, so the cart restore happens only on
        // the first, non-refresh apply.
        if (!isRefresh) _uiState.value = InvoiceUiState.Success
        if (!isRefresh) restoreSavedCartOnce(needsProductReload)
    }

    private fun catalogScopeKey(): String? = SalesCatalogMemory.scopeKey(
        sessionManager.getSchemaName(),
        sessionManager.getTerminalId(),
        sessionManager.getUserId()
    )

    private fun priceListScopeKey(): String? =
        priceListSelectionStore.scopeKey(sessionManager.getSchemaName(), sessionManager.getTerminalId())

    private fun applyResolvedPriceList(
        stored: StoredPriceListSelection?,
        priceLists: List<PriceList>,
        businessDayKey: String
    ) {
        val resolution = resolveSelectedPriceList(stored, priceLists, businessDayKey)
        _selectedPriceList.value = resolution.priceList
        if (resolution.reason != PriceListResolutionReason.RESTORED) {
            FileLogger.i(
                "InvoiceViewModel",
                "[PriceList] cjenovnik resolved: reason=${resolution.reason} storedId=${stored?.priceListId} " +
                    "storedDay=${stored?.businessDayKey} resolvedId=${resolution.priceList?.id} lists=${priceLists.size}"
            )
        }
        // Nothing is saved when no list resolves. Otherwise the choice is saved again under the
        // current business day key.
        val selected = resolution.priceList ?: return
        priceListSelectionStore.save(priceListScopeKey(), selected.id, businessDayKey)
    }

    fun selectPriceList(priceList: PriceList) {
        // Picking the list already selected does nothing: no save and no product reload.
        if (_selectedPriceList.value?.id == priceList.id) return
        FileLogger.i(
            "InvoiceViewModel",
            "[PriceList] cjenovnik selected: fromId=${_selectedPriceList.value?.id} toId=${priceList.id} " +
                "isDefault=${priceList.isDefault} returnToDefaultAfterSale=${priceList.returnToDefaultPriceListAfterSale}"
        )
        // The choice is saved before products reload, so it persists even if the reload is
        // cancelled.
        priceListSelectionStore.save(priceListScopeKey(), priceList.id, PosBusinessDay.key())
        _selectedPriceList.value = priceList
        loadProducts()
    }

    fun setSearchSpansAllCategories(enabled: Boolean) {
        if (searchSpansAllCategories == enabled) return
        searchSpansAllCategories = enabled
        refilter()
    }

    fun selectCategory(category: Category?) {
        _selectedCategory.value = category
        // A local category filter is applied in memory; otherwise the filter is sent with a new
        // product load.
        if (categoryFilterIsLocal) refilter() else loadProducts()
    }

    fun loadCategories() {
        viewModelScope.launch(Dispatchers.IO) {
            // A null result leaves the current categories unchanged.
            val loaded = salesCatalogService.loadCategories() ?: return@launch
            withContext(Dispatchers.Main) { CategorySorting(this@InvoiceViewModel, loaded)(this) }
        }
    }

    fun loadProducts(silent: Boolean = false) {
        val priceList = _selectedPriceList.value ?: return
        // With local filtering the full list is fetched and narrowed in memory, so no category
        // goes to the service.
        val categoryFilter = if (categoryFilterIsLocal) null else _selectedCategory.value?.id
        val cacheKey = catalogScopeKey()
        // The cache is keyed only by scope and price list, so it is consulted only for unfiltered
        // loads.
        val cachedList = if (categoryFilter == null) salesCatalogService.cachedProducts(cacheKey, priceList.id) else null

        loadProductsJob?.cancel()
        if (cachedList != null) {
            publishProducts(cachedList, fullList = true)
            if (!silent) _uiState.value = InvoiceUiState.Success
        } else if (!silent) {
            _uiState.value = InvoiceUiState.LoadingProducts
        }
        loadProductsJob = viewModelScope.launch(Dispatchers.IO) {
            val result = salesCatalogService.loadProducts(priceList.id, categoryFilter, cacheKey)
            withContext(Dispatchers.Main) {
                ProductsApplier(result, cachedList, this@InvoiceViewModel, categoryFilter, silent)()
            }
        }
    }

    fun loadExemptVatGroups() {
        // Exemption groups are loaded only when tax is enabled.
        if (!sessionManager.isTaxEnabled()) return
        viewModelScope.launch(Dispatchers.IO) {
            val loaded = salesCatalogService.loadExemptVatGroups() ?: return@launch
            withContext(Dispatchers.Main) {
                ExemptVatGroupsApplier(this@InvoiceViewModel, loaded)()
            }
        }
    }

    fun setCartItemVatGroup(cartItem: CartItem, group: SyncVatGroup?) {
        if (cartFrozenBySubmission("setCartItemVatGroup")) return
        // Lines on a diplomat's rate keep their price and group.
        if (cartItem.diplomatPrior != null) {
            FileLogger.w("InvoiceViewModel", "[exemption] switch refused — the line is on a diplomat's 0% rate")
            return
        }
        val updatedCart = _cart.value.toMutableList()
        val idx = updatedCart.indexOfFirst { it.id == cartItem.id }
        // An item no longer in the cart is ignored.
        if (idx != -1) {
            // The arguments are the current price, whether the line is exempt now, whether it will
            // be exempt, and the product's rate. A null result means the price cannot be
            // recalculated.
            val newPrice = VatExemptionPricing.priceAfterSwitch(
                cartItem.unitPrice,
                cartItem.vatGroupId != null,
                group != null,
                productVatRate(cartItem.product)
            )
            if (newPrice == null) {
                FileLogger.w("InvoiceViewModel", "[exemption] switch refused — the product's own VAT rate is unknown, so its price cannot follow")
                return
            }
            updatedCart[idx] = cartItem.copy(
                unitPrice = newPrice,
                vatGroupId = group?.id,
                vatExemptionCode = group?.exemptionCode
            )
            _cart.value = updatedCart
            persistCart()
        }
    }

    /**
     * The product's VAT rate: its own VAT group's percentage when present, else the
     * percentage of the cached VAT group with the product's VAT group id.
     */
    fun productVatRate(product: Product): BigDecimal? =
        product.vatGroup?.percentage?.toBigDecimalOrNull()
            ?: offlineDataStore.getVatGroups()
                .find { it.id == product.vatGroupId }?.percentage?.toBigDecimalOrNull()

    /** Refresh the company tax status from the backend. */
    private fun loadCompanyTaxStatus() {
        viewModelScope.launch(Dispatchers.IO) {
            companyTaxStatusService.refresh()
        }
    }

    fun searchProducts(query: String) {
        _searchQuery.value = query
        // Instant local filter on whatever is in state (offline-safe).
        filterProductsLocally(query)
        // Then a debounced server-side search for queries of at least two characters.
        serverSearchJob?.cancel()
        // A single-character query is matched only locally.
        if (query.isNotBlank() && query.length >= 2) {
            serverSearchJob = viewModelScope.launch {
                // Any earlier pending search was cancelled just above, so only a query left
                // unchanged for 300 ms reaches the server.
                delay(300)
                searchProductsFromServer(query)
            }
        }
    }

    private fun filterProductsLocally(query: String) {
        val selected = _selectedCategory.value
        // A non-blank search may look past the selected category.
        val spansAllCategories = searchSpansAllCategories && query.isNotBlank()
        // The category is filtered here only when the last full catalog carried categories;
        // otherwise the whole working catalog is searched.
        val source = if (categoryFilterIsLocal && selected != null && !spansAllCategories) {
            productsInCategory(_allProducts.value, selected.id)
        } else {
            _allProducts.value
        }
        _filteredProducts.value = if (query.isBlank()) {
            // The id tiebreak keeps products with equal names in a stable order between refreshes.
            source.sortedWith(compareBy<Product> { it.name }.thenBy { it.id })
        } else {
            val lowered = query.lowercase(Locale.ROOT)
            // Matches whose name starts with the query come first.
            source.filter { productMatchesSalesSearch(it, query) }
                .sortedWith { a, b ->
                    val aStarts = a.name?.lowercase(Locale.ROOT)?.startsWith(lowered) == true
                    val bStarts = b.name?.lowercase(Locale.ROOT)?.startsWith(lowered) == true
                    when {
                        // Names starting with the query sort first; compareValues then puts
                        // products with a null name before named ones.
                        aStarts && !bStarts -> -1
                        !aStarts && bStarts -> 1
                        else -> compareValues(a.name, b.name)
                    }
                }
        }
    }

    private suspend fun searchProductsFromServer(query: String) {
        // With no price list selected there is nothing to query, so only the local results stay.
        val priceList = _selectedPriceList.value ?: return
        try {
            // execute() blocks the thread, so the call runs on the IO dispatcher.
            val response = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                invoiceService.getPriceListProducts(
                    priceListId = priceList.id,
                    showInSales = null,
                    include = "vatGroup,measureUnit,categories",
                    page = 1,
                    perPage = 50,
                    search = query,
                    categoryId = null
                ).execute()
            }
            // Nothing to merge from a failed or empty response.
            if (!response.isSuccessful || response.body() == null) return
            // Rental articles are dropped from server results and never reach the sale list.
            val found = response.body()!!.data.data.orEmpty().filterNot { it.isRentalArticle }
            val current = _filteredProducts.value
            // Server hits are merged by id against the list shown now, so local results keep their
            // order and only unseen products are appended after them.
            val known = current.map { it.id }.toSet()
            val newOnes = found.filterNot { it.id in known }
            // Append the server hits not already shown, on the main thread.
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                publishFilteredProducts(current, newOnes)
            }
            Log.d("InvoiceViewModel", "Server search for '$query': found ${found.size} products, ${newOnes.size} new")
        } catch (e: Exception) {
            // Non-fatal: keep the local results. Server search is supplementary.
            Log.w("InvoiceViewModel", "Server search failed for '$query': ${e.message}")
        }
    }

    private fun filterProducts(query: String) = filterProductsLocally(query)

    /**
     * Publish the working catalog. With [fullList] the list decides whether the
     * category filter can be applied locally.
     */
    internal fun publishProducts(products: List<Product>, fullList: Boolean) {
        _allProducts.value = products
        // Only a full list re-decides local category filtering; a partial list keeps the previous
        // decision.
        if (fullList) categoryFilterIsLocal = carriesCategories(products)
        // This reruns searchProducts, so a non-blank query also starts a new debounced server
        // search.
        refilter()
    }

    /** Re-applies the current search to the working catalog. */
    private fun refilter() = searchProducts(_searchQuery.value)

    /**
     * Barcode scan: matches the code against the local product catalog; unknown codes
     * surface a visible error so the operator knows the scan landed.
     */
    fun scanBarcode(barcode: String) {
        // The barcode must match exactly; if several products share it, the first in catalog order
        // is used.
        val product = _allProducts.value.firstOrNull { it.barcode == barcode }
        if (product == null) {
            // Not a plain article barcode — maybe a scale label.
            parseScaleLabel(barcode)?.let { return scanScaleLabel(it) }
        }

        // addToCart returns false when the add was refused (payment in progress).
        when {
            // Reached only when the code is neither a known barcode nor a parseable scale label.
            product == null -> _barcodeScanFeedback.value = BarcodeScanFeedback(
                message = "Proizvod nije pronađen: $barcode",
                isSuccess = false
            )
            !addToCart(product) -> _barcodeScanFeedback.value = BarcodeScanFeedback(
                message = "Naplata u toku — sačekajte",
                isSuccess = false
            )
            else -> _barcodeScanFeedback.value = BarcodeScanFeedback(
                message = "${product.name} dodato",
                isSuccess = true
            )
        }
    }

    // Rings a scale label into the cart; every refusal is logged and shown to the cashier.
    private fun scanScaleLabel(label: ScaleLabel) {
        val logBase = "kind=${label.kind} scaleCode=${label.scaleCode}"

        fun refuse(reason: String, detail: String = "") {
            FileLogger.w("InvoiceViewModel", "[Scanner] scale label refused $logBase reason=$reason$detail")
        }

        fun stop(cause: ScaleLabelStop, detail: String = "") {
            refuse(cause.reason, detail)
            _scanStop.value = scaleLabelStopMessage(cause)
        }

        // Labels without a code or quantity are refused at once, with no lookup.
        when (label.problem) {
            ScaleLabelProblem.NO_CODE -> stop(ScaleLabelStop.NoCode)
            ScaleLabelProblem.NO_QUANTITY -> stop(ScaleLabelStop.NoQuantity)
            else -> viewModelScope.launch {
                // The lookup runs inside a coroutine, so the catalog is read again after it
                // returns and may have been reloaded in between.
                val result = scaleLabelLookup.resolve(label.scaleCode, _allProducts.value)
                val lookupNote = " lookup=${result.source}"
                val owner = when (result) {
                    is ScaleLabelLookup.Result.NotFound -> {
                        stop(ScaleLabelStop.NoArticle(label.scaleCode), lookupNote)
                        return@launch
                    }
                    is ScaleLabelLookup.Result.Found -> result.owner
                }
                // The article must be in the loaded (price-list) catalog to be rung.
                val product = _allProducts.value.firstOrNull { it.id == owner.id }
                // When the article isn't in the loaded catalog, the name from the lookup is still
                // used for the refusal messages.
                val name = product?.name ?: owner.name
                // The lookup's unit code wins over the catalog product's measure unit. The catalog
                // unit is only a fallback.
                val unitCode = normalizeUnitCode(owner.unitCode ?: product?.measureUnit?.code)
                // A null unit code skips this check and the line is rung anyway. This check runs
                // before the catalog check, so a wrong-unit article is reported as a unit mismatch
                // even when it isn't in the selected price list.
                if (unitCode != null && unitCode != scaleLabelNeededUnit(label.kind)) {
                    stop(
                        ScaleLabelStop.UnitMismatch(label.kind, name),
                        " productId=${owner.id} unitCode=$unitCode$lookupNote"
                    )
                    return@launch
                }
                if (product == null) {
                    refuse(
                        "NOT_IN_CJENOVNIK",
                        " productId=${owner.id} selectedId=${_selectedPriceList.value?.id}$lookupNote"
                    )
                    val priceListName = _selectedPriceList.value?.name
                    _barcodeScanFeedback.value = BarcodeScanFeedback(
                        if (priceListName != null) "$name nije u cjenovniku „$priceListName“"
                        else "$name nema cijenu u izabranom cjenovniku",
                        false
                    )
                    return@launch
                }
                // addLine returns false only when the cart is frozen by a running submission.
                if (!addLine(product, label.quantity.toDouble(), fromScaleLabel = true)) {
                    refuse("CART_FROZEN", " productId=${owner.id}$lookupNote")
                    _barcodeScanFeedback.value = BarcodeScanFeedback("Naplata u toku — sačekajte", false)
                    return@launch
                }
                FileLogger.i(
                    "InvoiceViewModel",
                    "[Scanner] scale label added $logBase productId=${owner.id} quantity=" +
                        "${label.quantity.toPlainString()} unitKnown=${unitCode != null}$lookupNote"
                )
                // Only reached with a catalog product, so the message uses the catalog name.
                _barcodeScanFeedback.value = BarcodeScanFeedback(scaleLabelAddedMessage(label, product.name), true)
            }
        }
    }

    private fun cartFrozenBySubmission(action: String): Boolean {
        // Returns true so every caller stops before touching the cart. Each blocked action is
        // logged by name.
        if (_isSubmitting.value) {
            FileLogger.w(
                "InvoiceViewModel",
                "[guard] $action ignored — cart frozen while submission in progress"
            )
            return true
        }
        return false
    }

    /**
     * A manual tap always adds one unit and never counts as a scale-label line.
     */
    fun addToCart(product: Product): Boolean = addLine(product, quantity = 1.0, fromScaleLabel = false)

    private fun addLine(product: Product, quantity: Double, fromScaleLabel: Boolean): Boolean {
        // The sale is frozen while a submission is in flight: no line changes then.
        if (cartFrozenBySubmission("addToCart")) return false
        val list = _cart.value.toMutableList()
        val addAsSeparateLineItems = settingsManager.storedAddAsSeparateLineItems
        val maxSegment = list.maxOfOrNull { it.segmentIndex } ?: 0
        // An empty cart always starts at segment 0, even with a new segment pending. For example,
        // with lines in segments 0 and 1 and a segment pending, the new line goes to segment 2.
        val targetSegment = when {
            list.isEmpty() -> 0
            _pendingNewSegment.value -> maxSegment + 1
            else -> maxSegment
        }
        // A line rung from a scale label doesn't absorb manual taps of the same article.
        val mergeTarget = cartMergeTarget(
            list, product.id, targetSegment, addAsSeparateLineItems, fromScaleLabel
        )
        // An index of -1 means there is no line to merge into, so a new line is opened.
        if (mergeTarget.index != -1) {
            val existing = list[mergeTarget.index]
            // Quantities add up, so a scale-label quantity such as 0.35 joins a matching line's
            // quantity.
            list[mergeTarget.index] = existing.copy(quantity = existing.quantity + quantity)
        } else {
            list.add(
                diplomatLine(CartItem(
                    segmentIndex = targetSegment,
                    product = product,
                    quantity = quantity,
                    fromScaleLabel = fromScaleLabel
                ))
            )
            if (mergeTarget.keptApartFromLabel) {
                FileLogger.i(
                    "InvoiceViewModel",
                    "[cart] article opened its own line — the cart's line of it was rung from a scale label (productId=${product.id})"
                )
            }
        }
        _cart.value = list
        // The pending flag is cleared after the line is placed, so only one line opens the new
        // segment.
        if (_pendingNewSegment.value) _pendingNewSegment.value = false
        persistCart()
        return true
    }

    // Lets the next added line open a new segment. Only meaningful when segments are enabled.
    fun startNewSegment() {
        if (!settingsManager.storedSegmentsEnabled) return
        // An empty cart needs no new segment, because its first line always goes to segment 0.
        if (_cart.value.isEmpty()) return
        if (_pendingNewSegment.value) return
        _pendingNewSegment.value = true
    }

    fun updateCartItemQuantity(cartItem: CartItem, quantity: Double) {
        if (cartFrozenBySubmission("updateCartItemQuantity")) return
        val list = _cart.value.toMutableList()
        val index = list.indexOfFirst { it.id == cartItem.id }
        if (index != -1) {
            // A zero or negative quantity removes the line instead of storing it. The stored line
            // is replaced by a copy of the passed item, not of the list entry.
            if (quantity <= 0) list.removeAt(index) else list[index] = cartItem.copy(quantity = quantity)
            _cart.value = list
            collapseCartIfEmpty()
            persistCart()
        }
    }

    fun updateCartItemDiscount(cartItem: CartItem, discountPercent: BigDecimal) {
        if (cartFrozenBySubmission("updateCartItemDiscount")) return
        val list = _cart.value.toMutableList()
        val index = list.indexOfFirst { it.id == cartItem.id }
        if (index != -1) {
            list[index] = cartItem.copy(discountPercent = discountPercent)
            _cart.value = list
            persistCart()
        }
    }

    /**
     * Notes have no submission guard, so they can change while a submission is in flight.
     */
    fun updateCartItemNote(cartItem: CartItem, note: String) {
        val list = _cart.value.toMutableList()
        val index = list.indexOfFirst { it.id == cartItem.id }
        if (index != -1) {
            list[index] = cartItem.copy(note = note)
            _cart.value = list
            persistCart()
        }
    }

    fun updateCartItemPrice(cartItem: CartItem, newPrice: BigDecimal) {
        if (cartFrozenBySubmission("updateCartItemPrice")) return
        val list = _cart.value.toMutableList()
        val index = list.indexOfFirst { it.id == cartItem.id }
        if (index != -1) {
            list[index] = cartItem.copy(
                unitPrice = newPrice,
                isPriceModified = newPrice.compareTo(BigDecimal(cartItem.product.price)) != 0
            )
            _cart.value = list
            persistCart()
        }
    }

    fun removeFromCart(cartItem: CartItem) {
        if (cartFrozenBySubmission("removeFromCart")) return
        // Removing an id that isn't in the cart leaves the list unchanged but still persists it.
        _cart.value = _cart.value.filter { it.id != cartItem.id }
        collapseCartIfEmpty()
        persistCart()
    }

    /** Apply discount to item — single source of truth is updateCartItemDiscount. */
    fun applyItemDiscount(cartItem: CartItem, discountPercent: BigDecimal) {
        updateCartItemDiscount(cartItem, discountPercent)
    }

    fun applyGlobalDiscount(discountPercent: BigDecimal) {
        if (cartFrozenBySubmission("applyGlobalDiscount")) return
        // The percentage is kept as a Double. CartCalculator receives that Double.
        _globalDiscountPercent.value = discountPercent.toDouble()
        // The global discount replaces all per-item discounts
        val list = _cart.value.toMutableList()
        for (i in list.indices) {
            // Existing per-item discounts are reset to zero. Discounts set on items afterwards
            // still apply.
            list[i] = list[i].copy(discountPercent = BigDecimal.ZERO)
        }
        _cart.value = list
        persistCart()
    }

    fun calculateSubtotal(): BigDecimal = CartCalculator.subtotal(_cart.value)

    fun calculateGlobalDiscount(): BigDecimal = CartCalculator.globalDiscount(_cart.value, _globalDiscountPercent.value)

    fun calculateTotal(): BigDecimal = CartCalculator.total(_cart.value, _globalDiscountPercent.value)

    fun calculateFiscalTotal(): BigDecimal = CartCalculator.fiscalTotal(_cart.value, _globalDiscountPercent.value)

    fun toggleCart() {
        _isCartExpanded.value = !_isCartExpanded.value
    }

    fun collapseCart() {
        _isCartExpanded.value = false
    }

    /**
     * An emptied cart must not strand the UI in its expanded state.
     */
    private fun collapseCartIfEmpty() {
        if (_cart.value.isEmpty()) _isCartExpanded.value = false
    }

    /**
     * When the selected price list has its return-to-default flag set, switches back
     * to the default price list after a sale. Returns false (and does nothing) when the
     * flag is off, the default list isn't known, or it is already selected.
     */
    internal fun resetToDefaultAfterSaleIfFlagged(path: String): Boolean {
        val current = _selectedPriceList.value ?: return false
        if (!current.returnToDefaultPriceListAfterSale) return false
        val default = defaultPriceList ?: return false
        if (default.id == current.id) return false

        FileLogger.i(
            "InvoiceViewModel",
            "[PriceList] reset after sale (flag ON): path=$path fromId=${current.id} toId=${default.id}"
        )
        // The choice is saved under the business-day key before the state changes. The selection
        // store then holds the default list for the current day.
        priceListSelectionStore.save(priceListScopeKey(), default.id, PosBusinessDay.key())
        _selectedPriceList.value = default
        // The category filter is cleared so it doesn't carry over into the reloaded product list.
        _selectedCategory.value = null
        // The reload is silent because this switch follows a sale rather than a cashier action.
        loadProducts(silent = true)
        return true
    }

    /** Empties the working cart and resets the discount, the selections and any pending payment. */
    fun clearCart() {
        _cart.value = emptyList()
        // Emptying the cart for good: the banner goes with it, and so does any VRATI offer.
        _restoredCartAt.value = null
        forgetEmptiedCart()
        _pendingNewSegment.value = false
        _isCartExpanded.value = false
        _globalDiscountPercent.value = 0.0
        _selectedInvoiceType.value = null
        _selectedPaymentMethod.value = null
        _selectedCustomer.value = null
        pendingPaymentDetails = null
        pendingPaymentItems = null
        _pendingSplitPaymentItems.value = emptyList()
        // At a table the repository is left alone; only the working state is reset.
        if (tableMode == null) cartRepository.clearCart()
    }

    /**
     * Writes the working cart and the discount to the cart repository (bare mode only; a table keeps its own store).
     */
    private fun persistCart() {
        // A changed cart ends the restore banner and any VRATI offer.
        _restoredCartAt.value = null
        forgetEmptiedCart()
        // The banner and VRATI offer are reset in both modes; only the saving is skipped at a
        // table.
        if (tableMode != null) return
        val cart = _cart.value
        // An empty cart removes the saved one rather than saving an empty list.
        if (cart.isEmpty()) cartRepository.clearCart()
        else cartRepository.saveCart(DiplomatPricing.restore(cart), _globalDiscountPercent.value, catalogScopeKey())
    }

    /**
     * Puts the saved cart back once, unless the catalog is reloading or the cart already has items.
     */
    private fun restoreSavedCartOnce(catalogReloading: Boolean) {
        if (!cartRestorePending) return
        // Cleared before any check, so the restore is tried at most once even when it is skipped.
        cartRestorePending = false
        // Restoring against the outgoing catalog would show the wrong prices.
        if (catalogReloading) {
            FileLogger.w("InvoiceViewModel", "[cart-restore] skipped: the catalog is reloading for another cjenovnik")
            return
        }
        // The cart already has items: leave them.
        if (_cart.value.isNotEmpty()) {
            FileLogger.i("InvoiceViewModel", "[cart-restore] skipped: the cart already has items")
            return
        }
        // The saved cart is judged against the current catalog scope and the local time in
        // PosBusinessDay.ME_ZONE.
        when (val decision = CartRestore.decide(
            cartRepository.readSaved(), catalogScopeKey(), LocalDateTime.now(PosBusinessDay.ME_ZONE),
            _allProducts.value,
        )) {
            is CartRestore.Decision.Restore -> {
                // Restored lines are re-priced for the buyer selected now.
                _cart.value = cartForCurrentBuyer(decision.items)
                _globalDiscountPercent.value = decision.globalDiscountPercent
                _restoredCartAt.value = CartRestore.timeLabel(decision.savedAt)
                FileLogger.i(
                    "InvoiceViewModel",
                    "[cart-restore] restored ${decision.items.size} line(s)" +
                        (if (decision.rebuilt > 0) " — ${decision.rebuilt} not on the cjenovnik list, rebuilt from the " +
                            "saved cart at their saved price" else "") +
                        (if (decision.dropped > 0) " — ${decision.dropped} could not be rebuilt, left out" else ""),
                )
            }
            is CartRestore.Decision.Skip -> {
                // Some skips keep the saved cart for a later attempt; only those flagged
                // clearSaved delete it.
                if (decision.clearSaved) cartRepository.clearCart()
                FileLogger.i(
                    "InvoiceViewModel",
                    "[cart-restore] skipped: ${decision.reason.logText}" +
                        (if (decision.clearSaved) " — saved cart discarded" else ""),
                )
            }
        }
    }

    /**
     * The operator emptied the restored cart by hand (the "Isprazni" on the banner) — offer VRATI for it.
     *
     * The selected customer is kept.
     */
    fun discardRestoredCart() {
        // Refused while a submission holds the cart.
        if (cartFrozenBySubmission("discardRestoredCart")) return
        FileLogger.i("InvoiceViewModel", "[cart-restore] operator emptied the restored cart (Isprazni) — VRATI offered")
        val cart = _cart.value.takeIf { it.isNotEmpty() }
        // Built before clearCart, which resets the discount and the banner stamp that this record
        // keeps.
        val held = cart?.let {
            // Each offer gets a new number, so a dismiss sent for an earlier offer does not match
            // a later one with the same line count.
            emptiedCartSeq++
            EmptiedCart(
                notice = EmptiedCartNotice(emptiedCartSeq, it.size),
                items = it,
                globalDiscountPercent = _globalDiscountPercent.value,
                restoredAt = _restoredCartAt.value,
                // Only bare mode keeps the saved cart's submitted-sale mark; VRATI puts it back.
                submissionInFlight = tableMode == null && cartRepository.isSubmissionInFlight(),
            )
        }
        // clearCart sets the customer to null, so it is read first and put back after.
        val customer = _selectedCustomer.value
        clearCart()             // also forgets any offer already out — one VRATI at a time
        _selectedCustomer.value = customer
        // Offer VRATI only when something was emptied.
        emptiedCart = held
        _emptiedCartNotice.value = held?.notice
    }

    /** Brings the emptied cart back (VRATI), if the cart is still empty and no submission holds it. */
    fun undoEmptiedCart() {
        // With no offer out, VRATI does nothing.
        val held = emptiedCart ?: return
        forgetEmptiedCart()         // the offer is consumed whatever happens below
        if (cartFrozenBySubmission("undoEmptiedCart")) return
        // Items added since the emptying are not overwritten.
        if (_cart.value.isNotEmpty()) {
            FileLogger.w("InvoiceViewModel", "[cart-restore] VRATI ignored — the cart has items again")
            return
        }
        // The lines are re-priced for the buyer selected now.
        _cart.value = cartForCurrentBuyer(held.items)
        // Set before persistCart, which saves the current discount value alongside the cart.
        _globalDiscountPercent.value = held.globalDiscountPercent
        // Wall-clock milliseconds of the undo; @Volatile makes the write visible to other threads.
        cartBackByUndoAt = System.currentTimeMillis()
        persistCart()
        // persistCart wrote the cart again; restore the submitted-sale mark it had when emptied.
        if (held.submissionInFlight) cartRepository.markSubmissionInFlight()
        // persistCart cleared the banner stamp; put the restored one back.
        _restoredCartAt.value = held.restoredAt
        FileLogger.i(
            "InvoiceViewModel",
            "[cart-restore] operator brought the emptied cart back (VRATI)" +
                (if (held.submissionInFlight) " — its submitted-sale mark kept" else ""),
        )
    }

    /** Drops the VRATI offer if [notice] is still the current one. */
    fun dismissEmptiedCart(notice: EmptiedCartNotice) {
        // A newer offer made meanwhile stays.
        if (emptiedCart?.notice == notice) forgetEmptiedCart()
    }

    /**
     * Clears both the held cart and the notice the screen shows, so neither outlives the other.
     */
    private fun forgetEmptiedCart() {
        emptiedCart = null
        _emptiedCartNotice.value = null
    }

    /**
     * Checks the cash deposit once when the page loads, then the certificate expiry.
     * The check itself runs on `Dispatchers.IO`; the screen state is updated on the main thread.
     */
    private fun checkInitialDepositOnPageLoad() {
        // The coroutine starts on IO; the pre-check sync and the outcome run on Main, so the
        // screen state is touched only there.
        viewModelScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) { markCheckingDepositOnLoad() }
            val outcome = cashDepositCheckService.checkOnPageLoad()
            withContext(Dispatchers.Main) { applyPageLoadDepositOutcome(outcome) }
            // Runs after the deposit outcome is applied, back on the IO dispatcher.
            checkCertificateExpiry()
        }
    }

    /** Operator chose "Otvori račune": the dialog closes. */
    fun onUnknownOutcomeOpenInvoices() {
        FileLogger.i("InvoiceViewModel", "[unknown-outcome] operator chose: Otvori račune")
        closeUnknownOutcomePrompt()
    }

    /**
     * Operator chose "Izdaj ponovo".
     *
     * On the reminder the held pay-tap continues; otherwise the unanswered sale is sent again with its recorded payments.
     */
    fun onUnknownOutcomeReissue() {
        val prompt = _unknownOutcomePrompt.value ?: return

        // A reminder's pay-tap already holds isSubmitting (closeUnknownOutcomePrompt releases it
        // for reminders), so no claim is made here.
        if (prompt.isReminder) {
            FileLogger.i("InvoiceViewModel", "[unknown-outcome] operator chose: Izdaj ponovo (continuing the held pay-tap)")
            stopUnansweredLookup()
            // The prompt is cleared directly, not through closeUnknownOutcomePrompt, which would
            // drop pendingPaymentItems and release the submit lock the held pay-tap still needs.
            _unknownOutcomePrompt.value = null
            disarmUnansweredSale()
            proceedWithInvoiceCreation()
            return
        }
        // The payments recorded for the unanswered attempt are the ones sent again.
        val items = unknownOutcomeReplayItems ?: run {
            FileLogger.w("InvoiceViewModel", "[unknown-outcome] Izdaj ponovo with no unanswered payments on record — closing the dialog")
            closeUnknownOutcomePrompt()
            return
        }
        // Claim isSubmitting atomically — never piling a resend onto a submission already in flight.
        if (!_isSubmitting.compareAndSet(expect = false, update = true)) {
            FileLogger.w("InvoiceViewModel", "[unknown-outcome] Izdaj ponovo IGNORED — submission still in progress")
            return
        }
        FileLogger.i("InvoiceViewModel", "[unknown-outcome] operator chose: Izdaj ponovo (re-sending the unanswered sale)")
        stopUnansweredLookup()
        // The prompt, the replay items and the guard are all cleared before the resend, so a
        // failure from it starts from a fresh state.
        _unknownOutcomePrompt.value = null
        unknownOutcomeReplayItems = null
        disarmUnansweredSale()
        // The resend uses these recorded payments, not what is on screen now.
        pendingPaymentItems = items
        if (tableMode != null) {
            proceedWithInvoiceCreation()
        } else {
            // Bare mode goes through the cash-deposit check first.
            checkCashDepositBeforeInvoice()
        }
    }

    /** Operator chose "Zatvori": the dialog closes. */
    fun onUnknownOutcomeDismiss() {
        FileLogger.i("InvoiceViewModel", "[unknown-outcome] operator chose: Zatvori")
        closeUnknownOutcomePrompt()
    }

    /**
     * Closes the unknown-outcome dialog and stops asking pos-be about the unanswered sale.
     */
    private fun closeUnknownOutcomePrompt() {
        // Nothing to do when no dialog is open, so repeated calls are harmless.
        val prompt = _unknownOutcomePrompt.value ?: return
        stopUnansweredLookup()
        _unknownOutcomePrompt.value = null
        unknownOutcomeReplayItems = null
        // A reminder holds a pay-tap: drop its payments and release the submit lock.
        if (prompt.isReminder) {
            pendingPaymentItems = null
            _isSubmitting.value = false
        }
    }

    /**
     * Asks pos-be whether the unanswered sale was issued after all; if so, completes it as a normal sale and returns true,
     * so no dialog is shown.
     *
     * Returns false when pos-be is not asked or has no issued sale under the sale's key.
     */
    private suspend fun completedBeforeDialog(sale: UnansweredSale): Boolean {
        if (!invoiceSubmissionService.asksAboutUnansweredSales()) {
            FileLogger.i(
                "InvoiceViewModel",
                "[unknown-outcome] not asking pos-be about the unanswered sale — OFFLINE module on, the dialog as before " +
                    "(key=${sale.key})",
            )
            return false
        }
        // Waits up to six seconds for pos-be's answer.
        return when (val answer = lookUpUnansweredWithin(sale, UNANSWERED_SILENT_LOOKUP_WINDOW_MS)) {
            is UnansweredSaleAnswer.Found -> {
                FileLogger.i(
                    "InvoiceViewModel",
                    "[unknown-outcome] pos-be found the unanswered sale (${answer.response.invoiceNumber}) — completing it " +
                        "as a normal sale, no dialog (key=${sale.key})",
                )
                invoiceSubmissionService.onUnansweredSaleFound(sale.request, answer.response)
                // Only the guard armed for this cart signature is disarmed.
                unknownOutcomeGuard.disarmFor(sale.cartSignature)
                // A newer unanswered sale for another cart is kept.
                if (unansweredSale?.cartSignature == sale.cartSignature) unansweredSale = null
                // Null line or payment lists are passed on as empty lists.
                onSubmissionSuccess(answer.response, sale.request.lineItems.orEmpty(), sale.request.paymentItems.orEmpty())
                true
            }
            else -> {
                FileLogger.w(
                    "InvoiceViewModel",
                    "[unknown-outcome] pos-be has no issued sale under the unanswered key (${answer.describe()}) — showing " +
                        "the dialog, asking again while it is open (key=${sale.key})",
                )
                // Any answer other than Found, including a timeout, leads to the dialog.
                false
            }
        }
    }

    /**
     * Shows the reminder for a cart whose last attempt got no answer and was paid again; the sale is held.
     */
    internal fun showUnknownOutcomeReminder(armed: UnknownOutcomeGuard.Armed, lookup: UnansweredSaleAnswer?) {
        FileLogger.w(
            "InvoiceViewModel",
            "[unknown-outcome] the cart whose last attempt got no answer was paid again — reminder shown, sale held " +
                "(amount=${armed.amount}, unansweredAt=${armed.attemptedAt}, lookup=${lookup?.describe() ?: "not asked"})",
        )
        // The third argument marks this prompt as a reminder, which changes what Izdaj ponovo and
        // closing do.
        _unknownOutcomePrompt.value = UnknownOutcomePrompt(
            armed.amount,
            armed.attemptedAt,
            true,
            canOpenInvoices(),
        )
        // Keep asking pos-be about the unanswered sale while the reminder is open.
        startUnansweredLookup()
    }

    /**
     * Forgets the unanswered attempt: disarms the guard and drops the recorded sale.
     */
    private fun disarmUnansweredSale() {
        unknownOutcomeGuard.disarm()
        unansweredSale = null
    }

    private fun stopUnansweredLookup() {
        unansweredLookupJob?.cancel()
        unansweredLookupJob = null
    }

    /**
     * Asks the server about [sale], asking again every 1.5 s while the answer is worth asking
     * again and the next try still fits in [windowMillis].
     */
    private suspend fun lookUpUnansweredWithin(
        sale: UnansweredSale,
        windowMillis: Long,
    ): UnansweredSaleAnswer {
        val deadline = windowMillis + SystemClock.elapsedRealtime()
        var answer = invoiceSubmissionService.lookUpUnansweredSale(sale.key)
        // Asks again only if a 1.5 s wait still ends before the deadline, ignoring the time the
        // calls take. With windowMillis 4000 it asks at about 0, 1.5 and 3 s, then stops because
        // 4.5 s is past 4 s.
        while (answer.worthAskingAgain && SystemClock.elapsedRealtime() + UNANSWERED_LOOKUP_PAUSE_MS < deadline) {
            delay(UNANSWERED_LOOKUP_PAUSE_MS)
            answer = invoiceSubmissionService.lookUpUnansweredSale(sale.key)
        }
        return answer
    }

    fun startUnansweredLookup() {
        val sale = unansweredSale ?: return
        if (!invoiceSubmissionService.asksAboutUnansweredSales()) return
        // Cancels any earlier lookup so only one job asks about the held sale.
        stopUnansweredLookup()
        unansweredLookupJob = viewModelScope.launch(Dispatchers.IO) {
            val deadline = SystemClock.elapsedRealtime() + UNANSWERED_OPEN_DIALOG_WINDOW_MS
            var lastAnswer: UnansweredSaleAnswer? = null
            var completedWhileOpen = false
            try {
                var found: UnansweredSaleAnswer.Found? = null
                while (SystemClock.elapsedRealtime() < deadline) {
                    // The first ask comes 4 s after the start. The deadline is checked before each
                    // wait, so the last ask can land up to one wait and one call after 120 s.
                    delay(UNANSWERED_OPEN_DIALOG_INTERVAL_MS)
                    val answer = invoiceSubmissionService.lookUpUnansweredSale(sale.key)
                    lastAnswer = answer
                    if (answer is UnansweredSaleAnswer.Found) {
                        found = answer
                        break
                    }
                }
                // Null when the window ran out without a Found answer. Then nothing completes and
                // the dialog stays open.
                found?.let { answer ->
                    invoiceSubmissionService.onUnansweredSaleFound(sale.request, answer.response)
                    // Set only when the dialog was closed, so the finally block skips the "stopped
                    // asking" log.
                    completedWhileOpen = withContext(Dispatchers.Main) {
                        completeFromOpenDialog(sale, answer.response)
                    }
                }
            } finally {
                // Logged however the lookup ends, cancellation and errors included.
                if (!completedWhileOpen) {
                    val answered = lastAnswer?.describe() ?: "none yet"
                    FileLogger.i(
                        "InvoiceViewModel",
                        "[unknown-outcome] stopped asking pos-be while the dialog was open " +
                            "(last answer: $answered, key=${sale.key})",
                    )
                }
            }
        }
    }

    /**
     * Completes a sale that a background lookup found while the unknown-outcome dialog is open,
     * but only if the dialog is still about this very sale and the cart still matches it.
     *
     * @return whether the dialog was closed and the sale completed.
     */
    internal suspend fun completeFromOpenDialog(
        sale: UnansweredSale,
        response: InvoiceResponse,
    ): Boolean {
        val prompt = _unknownOutcomePrompt.value ?: return false
        // Compared by identity, so a newer hold with equal content still counts as a different
        // sale.
        if (unansweredSale !== sale) return false
        // The cart or the global discount may have changed since the sale was held. A mismatch
        // leaves the dialog open.
        if (cartSignature(_cart.value, _globalDiscountPercent.value) != sale.cartSignature) {
            FileLogger.w(
                "InvoiceViewModel",
                "[unknown-outcome] pos-be found the unanswered sale (${response.invoiceNumber}) " +
                    "but the cart is no longer that sale — leaving the dialog (key=${sale.key})",
            )
            return false
        }
        FileLogger.i(
            "InvoiceViewModel",
            "[unknown-outcome] pos-be found the unanswered sale (${response.invoiceNumber}) " +
                "while the dialog was open — closing it and completing the sale " +
                "(key=${sale.key}, reminder=${prompt.isReminder})",
        )
        _unknownOutcomePrompt.value = null
        unknownOutcomeReplayItems = null
        // Cleared but not cancelled: when the lookup calls this, it runs inside that job, so
        // cancelling the job would stop the completion below.
        unansweredLookupJob = null
        completeUnansweredSale(sale, response, releaseHeldTap = prompt.isReminder)
        return true
    }

    /**
     * Completes the held sale like a successful submission. When [releaseHeldTap] is true the
     * held payment lines are dropped and the submitting flag is cleared as well.
     */
    internal suspend fun completeUnansweredSale(
        sale: UnansweredSale,
        response: InvoiceResponse,
        releaseHeldTap: Boolean,
    ) {
        disarmUnansweredSale()
        onSubmissionSuccess(
            response,
            sale.request.lineItems ?: emptyList(),
            sale.request.paymentItems ?: emptyList(),
        )
        // Without a release the held tap keeps the submit locked.
        if (releaseHeldTap) {
            pendingPaymentItems = null
            _isSubmitting.value = false
        }
    }

    /**
     * Whether the session may open invoices: allowed unless the navigation settings deny admin
     * access or switch the invoices page off. Missing settings allow it.
     */
    private fun canOpenInvoices(): Boolean {
        val tenant = sessionManager.getNavigationSettings() ?: return true
        // A missing access block or admin flag counts as granted. Only an explicit false denies.
        val grantedAdmin = tenant.access?.admin != false
        val pages = tenant.adminPages
        // A missing page list or a null racuni entry keeps the invoices page on.
        return grantedAdmin && (pages == null || pages.racuni != false)
    }

    fun cartSignature(cart: List<CartItem>, globalDiscountPercent: Double): String =
        UnknownOutcomeGuard.signature(
            cart.map { UnknownOutcomeGuard.SignatureLine(it.product.id, it.quantity.toBigDecimal(), it.unitPrice, it.discountPercent, it.vatGroupId) },
            globalDiscountPercent
        )

    /**
     * A plain sale is any invoice that is not a proforma, summary, corrective or credit note
     * and does not settle an ORDER payment item.
     */
    private fun isPlainSale(request: InvoiceRequest): Boolean {
        // A null invType is not in the set, so it counts as a plain sale.
        if (request.invType in setOf("PROFORMA", "SUMMARY", "CORRECTIVE", "CREDIT_NOTE")) return false
        // A null paymentItems is treated as empty, which counts as plain.
        return (request.paymentItems ?: emptyList()).none { it.type == "ORDER" }
    }

    /**
     * True when the selected invoice type is not a proforma and none of the payment items
     * settles an ORDER.
     */
    private fun isPlainSaleAttempt(paymentItems: List<InvoiceRequest.PaymentItem>): Boolean =
        _selectedInvoiceType.value != InvoiceType.PROFORMA &&
            paymentItems.none { it.type == "ORDER" }

    fun createInvoice(
        paymentItems: List<InvoiceRequest.PaymentItem>,
        pendingInvoiceType: InvoiceType? = null,
        pendingCustomer: Contact? = null,
        pendingNote: String? = null,
        pendingPaymentDate: LocalDate? = null,
        pendingTransactionDate: LocalDate? = null,
        pendingTaxPeriod: YearMonth? = null
    ) {
        // Ignore a payment tap that lands right after the cart was restored by VRATI.
        if (System.currentTimeMillis() - cartBackByUndoAt < UNDO_PAY_GUARD_MS) {
            FileLogger.w("InvoiceViewModel", "[cart-restore] payment tap within 1000ms of VRATI ignored")
            return
        }
        // This has to run before _openOrders is read, because the table branch below depends on
        // whether open orders exist.
        if (refuseUntilOpenOrdersLoaded("quick pay (${paymentItems.joinToString("+") { "${it.type}" }})")) return
        val tableActive = tableMode
        val hasOpenTableOrders = _openOrders.value.isNotEmpty()
        // This branch returns before the buyer checks and the double-tap guard run.
        if (tableActive != null && hasOpenTableOrders) {
            // With open orders on the table, quick pay settles only what was already ordered;
            // unsent cart items have to be sent with ORDER first.
            if (_cart.value.isNotEmpty()) {
                FileLogger.i("InvoiceViewModel", "[table-pay] quick pay " +
                    "(${paymentItems.joinToString("+") { "${it.type}" }}) " +
                    "refused — the table has open orders and the cart has unsent items: ORDER first")
                _uiState.value = InvoiceUiState.Error(
                    "Ovaj sto već ima poslate narudžbine, a dodali ste nove stavke koje još nisu " +
                        "poslate. Prvo ih pošaljite dugmetom „ORDER“, pa onda naplatite sve zajedno " +
                        "preko „GOTOVINA“.",
                    false,
                    true
                )
                return
            }
            closeTableAsSummary(paymentItems)
            return
        }
        if (tableActive != null) {
            FileLogger.i("InvoiceViewModel", "[table-pay] quick pay " +
                "(${paymentItems.joinToString("+") { "${it.type}" }}) — the table " +
                "has no open orders: the cart is paid as a plain sale")
        }
        // Quick pay sets no payment details, so this drops any left over from an earlier attempt.
        pendingPaymentDetails = null
        if (!buyerAccepted(_selectedCustomer.value)) return
        if (!diplomatBillAccepted(_selectedCustomer.value, _cart.value)) return
        // Double-tap guard: reject a second entry while a submission is already in flight.
        if (!_isSubmitting.compareAndSet(false, true)) {
            FileLogger.w("InvoiceViewModel", "createInvoice IGNORED — submission already in progress (double-tap guard)")
            return
        }
        // These are stored only after the guard passes, so a rejected second tap never overwrites
        // the values of the submission already in flight.
        pendingPaymentItems = paymentItems
        // Each new attempt has to confirm the change modal again.
        changeModalConfirmed = false
        this.pendingInvoiceType = pendingInvoiceType
        this.pendingCustomer = pendingCustomer
        this.pendingNote = pendingNote
        this.pendingPaymentDate = pendingPaymentDate
        this.pendingTransactionDate = pendingTransactionDate
        this.pendingTaxPeriod = pendingTaxPeriod

        // This is checked after the flag is raised, so this branch has to clear the flag itself.
        if (_cart.value.isEmpty()) {
            _uiState.value = InvoiceUiState.Error("Korpa je prazna")
            _isSubmitting.value = false
            return
        }

        // Table sales skip the cash-deposit check.
        if (tableMode != null) {
            proceedWithInvoiceCreation()
        } else {
            checkCashDepositBeforeInvoice()
        }
    }

    /**
     * Checks the cash-deposit balance off the main thread, then hands the outcome back on the
     * main thread.
     */
    private fun checkCashDepositBeforeInvoice() {
        viewModelScope.launch(Dispatchers.IO) {
            // The UI refresh runs on Main before the check, and the check itself stays on IO.
            withContext(Dispatchers.Main) { markCheckingDepositBeforeInvoice() }

            val outcome = cashDepositCheckService.check()
            withContext(Dispatchers.Main) {
                applyCashDepositOutcome(outcome)
            }
        }
    }

    /**
     * Starts the invoice creation flow for [pendingPaymentItems].
     *
     * A repeated plain-sale attempt with an unknown earlier outcome is either looked up on the
     * server first or answered with a reminder. With the change modal enabled and cash among the
     * payments, the modal is shown instead. Otherwise the invoice is validated, built and
     * submitted on [Dispatchers.IO].
     */
    fun proceedWithInvoiceCreation() {
        // With no pending payment items there is nothing to submit, so the submitting flag is
        // cleared here because no coroutine will reach the finally block that normally resets it.
        val paymentItems = pendingPaymentItems ?: run {
            _isSubmitting.value = false
            return
        }

        // Unknown-outcome guard, keyed by the live cart signature and a monotonic clock.
        if (isPlainSaleAttempt(paymentItems)) {
            // A non-null result means this repeat falls within the reminder window for the same
            // cart signature. A null result lets the attempt continue normally.
            val armed = unknownOutcomeGuard.remindFor(
                cartSignature(_cart.value, _globalDiscountPercent.value.toDouble()),
                SystemClock.elapsedRealtime(),
            )
            if (armed != null) {
                // Only a stashed sale whose cart signature matches this repeat can be looked up.
                val sale = unansweredSale?.takeIf { it.cartSignature == armed.cartSignature }
                if (sale != null && invoiceSubmissionService.asksAboutUnansweredSales()) {
                    // Keep the state from before the lookup so it can be resumed afterwards.
                    val uiBefore = _uiState.value
                    _uiState.value = InvoiceUiState.CreatingInvoice
                    viewModelScope.launch(Dispatchers.IO) {
                        // The lookup is given 4000 ms, so the screen does not stay on
                        // CreatingInvoice for longer than that waiting on the server.
                        val answer = lookUpUnansweredWithin(sale, UNANSWERED_REMINDER_LOOKUP_WINDOW_MS)
                        if (answer is UnansweredSaleAnswer.Found) {
                            // A found sale is reported to the service on the IO thread before the
                            // main-thread resume runs, so the service has recorded it by the time
                            // the UI reacts.
                            invoiceSubmissionService.onUnansweredSaleFound(sale.request, answer.response)
                        }
                        withContext(Dispatchers.Main) {
                            ProceedInvoiceCreationRecovery(this@InvoiceViewModel, sale, answer, uiBefore, armed)()
                        }
                    }
                    // This path never submits directly. Whether to go on is decided after the
                    // lookup by the resume step.
                    return
                }
                // The reminder is shown with no answer when there is no stashed sale for this
                // signature or the service does not ask about unanswered sales.
                showUnknownOutcomeReminder(armed, null)
                return
            }
        }

        // ── Change modal gate ────────────────────────────────────────────────────
        // With the change modal enabled and a positive cash total, show the modal and stop here.
        if (settingsManager.readChangeModalEnabled() && !changeModalConfirmed
            && _selectedInvoiceType.value != InvoiceType.PROFORMA
        ) {
            // Only cash items count toward the modal amount. For example, cash 20.00 + card 10.00
            // + cash 5.50 gives 25.50.
            val cashTotal = paymentItems
                .filter { it.type == PaymentMethod.CASH.apiValue }
                .fold(BigDecimal.ZERO) { acc, item -> acc.add(item.amount) }
            // Card-only payments give a zero cash total and fall through to submission without the
            // modal.
            if (cashTotal > BigDecimal.ZERO) {
                _showChangeModal.value = cashTotal
                return
            }
        }

        // ── Submit on IO ─────────────────────────────────────────────────────────
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The start is recorded on the main thread before the cart is read.
                withContext(Dispatchers.Main) { markCreatingInvoice() }

                // The cart and discount are read once. The guards, the signature and the request
                // all use this snapshot even if the flows change meanwhile.
                val currentCart = _cart.value
                val currentDiscount = _globalDiscountPercent.value.toDouble()
                // The signature is recorded before the guards run, so an attempt that a guard
                // blocks still updates it.
                lastSubmittedCartSignature = cartSignature(currentCart, currentDiscount)
                lastSubmissionStartedAt = LocalTime.now()
                lastSubmittedPaymentItems = paymentItems
                val itemCount = currentCart.size
                val paySummary = paymentItems.joinToString(",", transform = PaymentItemSummaryFormatter)
                // If no invoice type is selected, the pending type is used for the log line.
                val invTypeStart = _selectedInvoiceType.value ?: pendingInvoiceType
                val hasCust = buyerForSubmission() != null
                FileLogger.i(
                    "InvoiceViewModel",
                    "Invoice creation START: invType=$invTypeStart cartItems=$itemCount payments=[$paySummary] hasCustomer=$hasCust"
                )

                // -- Empty-cart guard: never submit an invoice without lines.
                if (currentCart.isEmpty()) {
                    FileLogger.e(
                        "InvoiceViewModel",
                        "[guard] Blocked empty-cart submission — cart emptied after pay-tap (payments=[$paySummary])"
                    )
                    // Returning true from the callback lets Bugsnag send the event.
                    Bugsnag.notify(
                        Exception("[guard] empty-cart submission blocked")
                    ) { event ->
                        event.addMetadata("invoiceGuard", "type", "EMPTY_CART")
                        event.addMetadata("invoiceGuard", "payments", paySummary)
                        event.addMetadata("invoiceGuard", "invType", pendingInvoiceType?.name)
                        event.addMetadata("invoiceGuard", "terminalId", sessionManager.getTerminalId())
                        true
                    }
                    withContext(Dispatchers.Main) { EmptyCartError(this@InvoiceViewModel)() }
                    return@launch
                }

                // -- Pay≠total guard: the payment sum must match the current cart total
                // within the tolerance.
                val currentTotal = CartCalculator.fiscalTotal(currentCart, currentDiscount)
                val openAmountSum = paymentItems.fold(BigDecimal.ZERO) { acc, item ->
                    acc.add(item.amount)
                }
                // The absolute difference blocks both overpayment and underpayment. A difference
                // exactly equal to the tolerance still passes, because the comparison is strictly
                // greater-than.
                if (openAmountSum.subtract(currentTotal).abs() > PAY_TOTAL_TOLERANCE) {
                    FileLogger.e(
                        "InvoiceViewModel",
                        "[guard] Blocked pay≠total submission — payments=$openAmountSum cartTotal=$currentTotal (cart changed after pay-tap)"
                    )
                    Bugsnag.notify(
                        Exception("[guard] pay≠total submission blocked")
                    ) { event ->
                        event.addMetadata("invoiceGuard", "type", "PAY_NE_TOTAL")
                        event.addMetadata("invoiceGuard", "paySum", openAmountSum.toPlainString())
                        event.addMetadata("invoiceGuard", "cartTotal", currentTotal.toPlainString())
                        event.addMetadata("invoiceGuard", "cartItems", currentCart.size)
                        event.addMetadata("invoiceGuard", "invType", pendingInvoiceType?.name)
                        event.addMetadata("invoiceGuard", "terminalId", sessionManager.getTerminalId())
                        true
                    }
                    withContext(Dispatchers.Main) {
                        PaymentMismatchError(this@InvoiceViewModel, openAmountSum, currentTotal)()
                    }
                    return@launch
                }

                // -- Zero-value line guard: block lines without a positive value.
                // Proforma invoices are exempt.
                if (invTypeStart != InvoiceType.PROFORMA) {
                    val offendingLine = CartCalculator.firstNonPositiveLine(currentCart, currentDiscount)
                    if (offendingLine != null) {
                        FileLogger.e(
                            "InvoiceViewModel",
                            "[guard] Blocked zero-value line submission — ${offendingLine.product.name} (unitPrice=${offendingLine.unitPrice} qty=${offendingLine.quantity} lineDisc=${offendingLine.discountPercent}% globalDisc=${currentDiscount}%)"
                        )
                        withContext(Dispatchers.Main) {
                            ZeroValueLineError(this@InvoiceViewModel, offendingLine)()
                        }
                        return@launch
                    }
                }

                // The request is built from the same snapshot that passed the guards.
                val invoiceRequest = buildInvoiceRequest(paymentItems, currentCart, currentDiscount)
                // Null lists from the request are treated as empty.
                val paymentItemsList = invoiceRequest.paymentItems ?: emptyList()
                val lineItemsList = invoiceRequest.lineItems ?: emptyList()

                // ── Submit ───────────────────────────────────────────────────────────
                // A fresh idempotency key for this attempt, set on the request and passed to submit.
                val idempotencyKey = UUID.randomUUID().toString()
                // The same key goes on the request and into submit. Each call to this method
                // generates a new key.
                invoiceRequest.offlineIdempotencyKey = idempotencyKey

                // Outside table mode, mark the submission as in flight before calling the backend.
                if (tableMode == null) {
                    cartRepository.markSubmissionInFlight()
                }
                // If submit throws, the exception is handled here and the outcome becomes null,
                // which skips outcome handling. The finally block still clears the submitting
                // flag.
                val outcome = try {
                    invoiceSubmissionService.submit(invoiceRequest, idempotencyKey)
                } catch (e: Exception) {
                    FileLogger.e("InvoiceViewModel", "Submission threw unexpectedly: ${e.message}", e)
                    handleSubmissionException(e, invoiceRequest)
                    null
                }

                if (outcome != null) {
                    handleSubmissionOutcome(outcome, invoiceRequest, lineItemsList, paymentItemsList)
                }

            } finally {
                // Resets the submitting flag on every exit: return, exception or cancellation.
                _isSubmitting.value = false
            }
        }
    }

    private fun buildInvoiceRequest(
        paymentItems: List<InvoiceRequest.PaymentItem>,
        cart: List<CartItem>,
        globalDiscountPercent: Double
    ): InvoiceRequest {
        val terminalMode = sessionManager.getSelectedTerminal()
        // A missing terminal counts as not fly.
        val isFlyReceipt = terminalMode?.isFlyTerminal == true
        val isTableReceipt = tableMode != null
        val tableId = tableMode?.tableId
        // Table and fly-terminal receipts carry a fresh idempotency key
        val idempotencyKey = if (isTableReceipt || isFlyReceipt) UUID.randomUUID().toString() else null
        // The key is made anew on every call, so building the request twice for the same cart
        // gives two different keys. With no pending payment details, all four pending fields are
        // null.
        val composition = InvoiceComposition(
            cart = cart,
            payments = paymentItems,
            invoiceType = _selectedInvoiceType.value,
            globalDiscountPercent = globalDiscountPercent,
            customer = buyerForSubmission(),
            paymentDate = pendingPaymentDetails?.paymentDate,
            taxPeriod = pendingPaymentDetails?.taxPeriod,
            transactionDate = pendingPaymentDetails?.transactionDate,
            note = pendingPaymentDetails?.note,
            tableId = tableId,
            tableName = tableMode?.tableLabel,
            sectionName = tableMode?.sectionName,
            routingIdempotencyKey = idempotencyKey
        )
        return invoiceRequestBuilder.build(composition)
    }

    private suspend fun handleSubmissionOutcome(
        outcome: InvoiceSubmissionOutcome,
        request: InvoiceRequest,
        lineItems: List<InvoiceRequest.LineItem>,
        payments: List<InvoiceRequest.PaymentItem>
    ) {
        // Keep the guard in lock-step with the outcome: an online success, a
        // routed success or an offline-pending result disarms it for the last
        // submitted cart. Failed and rejected outcomes leave it armed.
        if (outcome is InvoiceSubmissionOutcome.Online.Success ||
            outcome is InvoiceSubmissionOutcome.Online.RoutedSuccess
        ) {
            // When no cart signature has been recorded, nothing is disarmed and any pinned sale
            // stays pinned.
            lastSubmittedCartSignature?.let { signature ->
                unknownOutcomeGuard.disarmFor(signature)
                // The pinned sale is this cart; the cashier banner no longer needs it.
                if (unansweredSale?.cartSignature == signature) unansweredSale = null
            }
        }
        // Offline-pending counts as an answer: the sale is queued locally, so a re-submit would
        // duplicate it.
        if (outcome is InvoiceSubmissionOutcome.Offline.Pending) {
            lastSubmittedCartSignature?.let { signature ->
                unknownOutcomeGuard.disarmFor(signature)
                if (unansweredSale?.cartSignature == signature) unansweredSale = null
            }
        }

        // Outcomes not listed fall into the empty else branch and leave the UI state unchanged.
        when (outcome) {
            is InvoiceSubmissionOutcome.Online.Success ->
                onSubmissionSuccess(outcome.response, lineItems, payments)
            is InvoiceSubmissionOutcome.Online.Routed -> {
                FileLogger.i(TAG, "Routed to main terminal — polling correlationId=${outcome.correlationId}")
                val polled = invoiceSubmissionService.pollRouting(
                    outcome.correlationId, outcome.preSigned
                )
                // The polled result re-enters this handler, so a routed success disarms the guard
                // above and goes to onRoutedSuccess. The Routed outcome itself never disarms it.
                handleSubmissionOutcome(polled, request, lineItems, payments)
            }
            is InvoiceSubmissionOutcome.Online.RoutedSuccess ->
                onRoutedSuccess(outcome, request, lineItems, payments)
            is InvoiceSubmissionOutcome.Online.RoutedFailed -> {
                FileLogger.e(TAG, "Routed invoice FAILED: ${outcome.routing.error}")
                // UI state is always written on the main dispatcher, even though this handler may
                // run elsewhere.
                withContext(Dispatchers.Main) {
                    _uiState.value = InvoiceUiState.Error(
                        outcome.routing.error ?: "Glavni terminal je odbio operaciju."
                    )
                }
            }
            is InvoiceSubmissionOutcome.Online.Failed ->
                onOnlineFailed(outcome, request)
            is InvoiceSubmissionOutcome.Offline.Pending ->
                onOfflinePending(outcome, request, lineItems, payments)
            is InvoiceSubmissionOutcome.Rejected.OfflineExpired -> {
                FileLogger.e(TAG, "Rejected — offline expired: ${outcome.message}")
                withContext(Dispatchers.Main) {
                    _uiState.value = InvoiceUiState.Error(outcome.message)
                }
            }
            is InvoiceSubmissionOutcome.Rejected.Held -> withContext(Dispatchers.Main) {
                // Held rejections show their own message and are not logged.
                _uiState.value = InvoiceUiState.Error(outcome.message)
            }
            is InvoiceSubmissionOutcome.Rejected.FatalError -> {
                // Only outcomes carrying a throwable are reported to Bugsnag. A message-only fatal
                // error is just logged to the file.
                if (outcome.cause != null) {
                    FileLogger.e(TAG, "Rejected — fatal: ${outcome.message}", outcome.cause)
                    Bugsnag.notify(outcome.cause) { event ->
                        event.addMetadata("invoice", "action", "submit:fatal")
                        event.addMetadata("invoice", "terminalId", sessionManager.getTerminalId())
                        // Returning true from the callback keeps the event, so it is sent. False
                        // would discard it.
                        true
                    }
                } else {
                    FileLogger.e(TAG, "Rejected — fatal: ${outcome.message}")
                }
                withContext(Dispatchers.Main) {
                    _uiState.value = InvoiceUiState.Error(outcome.message)
                }
            }
            is InvoiceSubmissionOutcome.Rejected.RoutingTimeout ->
                withContext(Dispatchers.Main) {
                    // A timeout carries no message of its own, so a fixed retry hint is shown and
                    // nothing is logged.
                    _uiState.value = InvoiceUiState.Error(
                        "Glavni terminal ne odgovara. Pokušajte ponovo za par minuta."
                    )
                }
            is InvoiceSubmissionOutcome.Rejected.UnknownRoutingStatus -> {
                FileLogger.w(TAG, "Routed invoice unknown status=${outcome.status}")
                withContext(Dispatchers.Main) {
                    _uiState.value = InvoiceUiState.Error(
                        "Nepoznat status sa glavnog terminala (${outcome.status})."
                    )
                }
            }
            else -> {}
        }
    }

    /**
     * Handles an online success: logs the invoice number and moves the UI to the success screen
     * with the sale's details.
     */
    private suspend fun onSubmissionSuccess(
        response: InvoiceResponse,
        lineItems: List<InvoiceRequest.LineItem>,
        payments: List<InvoiceRequest.PaymentItem>
    ) {
        FileLogger.i(TAG, "Invoice CREATED (online): ${response.invoiceNumber}")
        // Success state is set last, after the receipt, line items, payments, customer and note
        // are filled, so the success screen reads complete values.
        withContext(Dispatchers.Main) {
            collapseCart()
            _invoiceSuccess.value = response.toReceipt()
            _invoiceLineItems.value = lineItems
            _invoicePaymentItems.value = payments
            _invoiceCustomer.value = buyerForSubmission()
            // Carry the payment note onto the success screen.
            _invoiceNote.value = pendingPaymentDetails?.note
            clearCart()
            resetToDefaultAfterSaleIfFlagged(path = "finalize")
            _uiState.value = InvoiceUiState.Success
        }
    }

    /**
     * Reports every online failure to Bugsnag with request and response, then shows either the
     * unknown-outcome dialog or the fiscal error.
     */
    private suspend fun onOnlineFailed(
        outcome: InvoiceSubmissionOutcome.Online.Failed,
        request: InvoiceRequest
    ) {
        val error = outcome.fiscalError

        // A serialization failure must not stop the report, so its message is sent as the request
        // metadata instead.
        val requestJson = try { Gson().toJson(request) } catch (e: Exception) { "Failed to serialize request: ${e.message}" }
        Bugsnag.notify(Exception("Invoice creation failed: ${error.code} - ${error.message}")) { event ->
            event.addMetadata("invoice", "errorCode", error.code ?: "unknown")
            event.addMetadata("invoice", "errorMessage", error.message)
            event.addMetadata("invoice", "httpStatus", outcome.httpStatus)
            event.addMetadata("invoice", "terminalId", sessionManager.getTerminalId())
            event.addMetadata("invoice", "businessUnitId", sessionManager.getBusinessUnitId())
            event.addMetadata("invoice", "request", requestJson)
            event.addMetadata("invoice", "response", outcome.errorBody ?: "empty")
            event.addMetadata("invoice", "outcomeUnknown", outcome.outcomeUnknown)
            // Returning true from the callback lets Bugsnag send the event.
            true
        }

        // Unknown outcome on a plain sale: the request was sent but no answer came back,
        // so ask the user to check the invoices instead of showing the retry error.
        // Every other failure surfaces its error.
        if (outcome.outcomeUnknown && isPlainSale(request)) {
            val key = request.offlineIdempotencyKey
            val cartSignature = lastSubmittedCartSignature
            // A sale is recorded only when both the idempotency key and the cart signature exist;
            // otherwise the dialog gets a null sale.
            val recordedSale = if (key != null && cartSignature != null) {
                UnansweredSale(key, request, cartSignature)
            } else null
            // When completedBeforeDialog reports the recorded sale as done, return without showing
            // either the dialog or the failure error.
            if (recordedSale != null && completedBeforeDialog(recordedSale)) return
            // Sums every payment amount, with null payment items giving zero; payments of 10.00
            // and 5.50 show 15.50.
            val amount = request.paymentItems.orEmpty()
                .fold(BigDecimal.ZERO) { acc, p -> acc + p.amount }
            // Falls back to the current time when no submission start was recorded.
            val sentAt = lastSubmissionStartedAt ?: LocalTime.now()
            val canOpenInvoices = canOpenInvoices()
            FileLogger.w(
                TAG,
                "[unknown-outcome] request sent but no answer (${error.details}) — " +
                    "showing the check-Računi dialog instead of the retry error " +
                    "(amount=$amount, sentAt=$sentAt, key=${request.offlineIdempotencyKey}, " +
                    "canOpenInvoices=$canOpenInvoices)"
            )
            withContext(Dispatchers.Main) {
                OnlineFailedUnansweredLookup(
                    this@InvoiceViewModel,
                    recordedSale,
                    amount,
                    sentAt,
                    canOpenInvoices
                )()
            }
            // Stops here so the generic failure error is not shown on top of the dialog.
            return
        }

        withContext(Dispatchers.Main) {
            OnlineFailedFiscalHandler(error, this@InvoiceViewModel)()
        }
    }

    /**
     * Handles an invoice queued offline; the receipt is built locally because no server response
     * exists.
     */
    private suspend fun onOfflinePending(
        outcome: InvoiceSubmissionOutcome.Offline.Pending,
        request: InvoiceRequest,
        lineItems: List<InvoiceRequest.LineItem>,
        payments: List<InvoiceRequest.PaymentItem>
    ) {
        FileLogger.i(
            TAG,
            "Offline invoice CREATED: ${outcome.invoiceNumber} (IKOF=${outcome.ikof}, " +
                "outboxId=${outcome.outboxId}, reason=${outcome.reason.name})"
        )
        // Receipt synthesized locally from the pending offline invoice and its request.
        val receipt = receiptSynthesizer.fromOfflinePending(outcome, request)
        withContext(Dispatchers.Main) {
            collapseCart()
            _invoiceSuccess.value = receipt
            _invoiceLineItems.value = lineItems
            _invoicePaymentItems.value = payments
            _invoiceCustomer.value = buyerForSubmission()
            _invoiceNote.value = pendingPaymentDetails?.note
            clearCart()
            resetToDefaultAfterSaleIfFlagged(path = "offline-pending")
            _uiState.value = InvoiceUiState.Success
        }
    }

    /**
     * Handles a sale routed through another terminal; the receipt source depends on where it was
     * printed.
     */
    private suspend fun onRoutedSuccess(
        outcome: InvoiceSubmissionOutcome.Online.RoutedSuccess,
        request: InvoiceRequest,
        lineItems: List<InvoiceRequest.LineItem>,
        payments: List<InvoiceRequest.PaymentItem>
    ) {
        val status = outcome.routing
        FileLogger.i(
            TAG,
            "Routed invoice SUCCESS (pending=${status.pending == true}, " +
                "printedAt=${status.printedAt}): ${status.invoiceNumber}"
        )
        // Printed at the source terminal: build the receipt from the invoice
        // returned for local print.
        val invoiceForLocalPrint = status.invoiceForLocalPrint
        // The returned invoice is used only when the print location is exactly "source" and that
        // invoice is present.
        val receipt = if (status.printedAt == "source" && invoiceForLocalPrint != null) {
            invoiceForLocalPrint.toRoutedSourcePrintReceipt(status)
        } else {
            // Otherwise synthesize from the request and, when a print location is
            // known, attach the routed print directive.
            val synthesized = receiptSynthesizer.fromRoutedSuccess(outcome, request)
            val printedAt = status.printedAt
            // Without a print location the synthesized receipt carries no routed print directive.
            if (printedAt != null) {
                synthesized.copy(
                    routedPrint = Receipt.RoutedPrintDirective(
                        printedAt = printedAt,
                        printSucceeded = status.printSucceeded,
                        correlationId = status.correlationId,
                        ikof = status.ikof
                    )
                )
            } else {
                synthesized
            }
        }
        withContext(Dispatchers.Main) {
            // No collapseCart() on the routed path.
            _invoiceSuccess.value = receipt
            _invoiceLineItems.value = lineItems
            _invoicePaymentItems.value = payments
            clearCart()
            resetToDefaultAfterSaleIfFlagged(path = "routed")
            _uiState.value = InvoiceUiState.Success
        }
    }

    /**
     * Cleanup handler for submission failures. Reports the failure to Bugsnag with the full JSON
     * request (when available) as metadata, then shows the error.
     */
    private suspend fun handleSubmissionException(e: Exception, request: InvoiceRequest?) {
        // A request that cannot be serialized still gets reported, with the serialization error in
        // its place. A null request is reported as not built.
        val requestJson = try {
            request?.let { Gson().toJson(it) } ?: "request not built"
        } catch (ser: Exception) {
            "Failed to serialize request: ${ser.message}"
        }

        // Parse exception using centralized error handler
        val networkError = NetworkErrorHandler.parseException(e)

        // Send to Bugsnag with categorized error details, including the request JSON
        Bugsnag.notify(e) { event ->
            event.addMetadata("invoice", "action", "submit:throw")
            event.addMetadata("invoice", "terminalId", sessionManager.getTerminalId())
            event.addMetadata("invoice", "businessUnitId", sessionManager.getBusinessUnitId())
            event.addMetadata("invoice", "request", requestJson)
            event.addMetadata("invoice", "errorType", networkError.errorType.name)
            event.addMetadata("invoice", "isRetryable", networkError.isRetryable)
            event.addMetadata("invoice", "technicalMessage", networkError.technicalMessage)
            // Returning true lets Bugsnag send the event.
            true
        }

        // Convert to InvoiceUiState.Error with the user-friendly message
        withContext(Dispatchers.Main) {
            _uiState.value = InvoiceUiState.Error(networkError.userMessage, networkError.isRetryable)
        }
    }

    /**
     * Show the cash deposit dialog
     */
    fun showCashDepositDialog() {
        _showCashDepositDialog.value = true
    }

    fun hideCashDepositDialog() {
        _showCashDepositDialog.value = false
        // Closing the deposit dialog abandons the waiting payment items and ends the submitting
        // state; the cart is not touched.
        pendingPaymentItems = null
        _isSubmitting.value = false
    }

    /**
     * The cashier backed out at the deposit gate before any receipt was signed; the cart is kept.
     */
    fun cancelSaleAtDepositGate() {
        FileLogger.i(
            "InvoiceViewModel",
            "[deposit] sale cancelled at the deposit gate (\u201eOdustani od prodaje\u201c) \u2014 nothing signed, cart kept"
        )
        // Only the dialog state is cleared here, so the cart stays as it was.
        hideCashDepositDialog()
    }

    fun confirmChangeModal() {
        // With no change modal open there is nothing to confirm, so a repeated tap does nothing.
        val amount = _showChangeModal.value ?: return
        amount.let { _showChangeModal.value = null }
        // Mark as confirmed
        changeModalConfirmed = true
        // If this was part of an invoice flow, proceed with final invoice creation
        if (pendingPaymentItems != null) {
            proceedWithInvoiceCreation()
        }
    }

    fun hideChangeModal() {
        // Dismissing drops the pending payment items and the confirmation, so the waiting sale
        // does not go on, and submitting is allowed again.
        _showChangeModal.value = null
        pendingPaymentItems = null
        changeModalConfirmed = false
        _isSubmitting.value = false
    }

    /**
     * Register the cash deposit with [CashDepositCheckService] and hand the outcome to the
     * screen on the main thread.
     */
    fun registerCashDeposit(amount: BigDecimal) {
        // Only the caller that flips false to true goes on; any other call while a registration
        // runs returns at once.
        if (!isRegisteringDeposit.compareAndSet(false, true)) {
            FileLogger.w(
                "InvoiceViewModel",
                "registerCashDeposit ignored \u2014 a registration is already in progress"
            )
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Runs on the main thread before the service call starts.
                withContext(Dispatchers.Main) { markCashDepositLoading() }
                val outcome = cashDepositCheckService.register(amount)
                withContext(Dispatchers.Main) { applyCashDepositOutcome(outcome) }
            } finally {
                // Reset in `finally`, so a failed or cancelled registration does not block later
                // ones.
                isRegisteringDeposit.set(false)
            }
        }
    }

    /** Clears the state kept from the last successful invoice. */
    fun clearInvoiceSuccess() {
        _invoiceSuccess.value = null
        _invoiceLineItems.value = emptyList()
        _invoicePaymentItems.value = emptyList()
        _invoiceCustomer.value = null
        _invoiceNote.value = null
        _pendingSplitPaymentItems.value = emptyList()
        // Reset together with the stored invoice, so the next sale starts with the change modal
        // unconfirmed.
        changeModalConfirmed = false
    }

    /**
     * Step 1: Show payment method dialog; an empty cart shows an error instead.
     */
    fun showPaymentMethodDialog() {
        // An empty cart never opens the method dialog; the error goes into `_uiState` instead.
        if (_cart.value.isEmpty()) {
            _uiState.value = InvoiceUiState.Error("Korpa je prazna")
            return
        }
        _showPaymentMethodDialog.value = true
    }

    /**
     * Step 2: User selected payment method, show details dialog.
     */
    fun confirmPaymentMethod(invoiceType: InvoiceType, paymentMethod: PaymentMethod) {
        _selectedInvoiceType.value = invoiceType
        _selectedPaymentMethod.value = paymentMethod
        // The method dialog closes before the details dialog opens, so the two are never shown
        // together.
        _showPaymentMethodDialog.value = false
        _showPaymentDetailsDialog.value = true
    }

    fun showPaymentDetailsDialog() {
        _showPaymentDetailsDialog.value = true
    }

    /** Closes the payment dialogs the cashier backed out of; the cart is kept. */
    fun hidePaymentDialogs() {
        _showPaymentMethodDialog.value = false
        _showPaymentDetailsDialog.value = false
    }

    fun hideCustomerSelectionDialog() {
        _showCustomerSelectionDialog.value = false
    }

    /**
     * Store the split payment items for the pending invoice
     */
    fun setSplitPaymentItems(items: List<InvoiceRequest.PaymentItem>) {
        _pendingSplitPaymentItems.value = items
    }

    /**
     * Show customer selection dialog
     */
    fun showCustomerSelectionDialog() {
        _showCustomerSelectionDialog.value = true
    }

    /**
     * Select a customer for the invoice.
     */
    fun selectCustomer(customer: Contact) {
        // The dialog closes even when the reprice is refused; the error state then explains why.
        _showCustomerSelectionDialog.value = false
        // Reprice FIRST, choose the buyer second: the re-priced cart must never travel with a pointer
        // to a customer the diplomat rule refused — see [repriceForBuyer].
        if (!repriceForBuyer(customer)) return
        _selectedCustomer.value = customer
    }

    // The VAT group diplomat lines are put on: the session's zero-VAT group, else the first
    // 0% group without an exemption code. Null when there is no such group.
    private fun diplomatZeroVatGroupId(): Int? =
        sessionManager.getZeroVatGroupId()
            ?: offlineDataStore.getVatGroups().find {
                // `percentage` is a string; a value that does not parse is skipped. `signum`
                // treats "0", "0.0" and "0.00" alike, where `BigDecimal.equals` would not.
                val pct = it.percentage.toBigDecimalOrNull()
                pct?.signum() == 0 && it.exemptionCode.isNullOrBlank()
            }?.id

    /**
     * Clear selected customer (back to walk-in). The diplomat pricing is unwound first; if that
     * is refused, the buyer stays selected.
     */
    fun clearSelectedCustomer() {
        // The pricing is unwound first. If that is refused, the current buyer stays selected.
        if (!repriceForBuyer(null)) return
        _selectedCustomer.value = null
    }

    /**
     * Make the cart agree with the buyer about to be attached. Runs before the buyer is set;
     * returns false when the cart cannot be repriced, and the caller then keeps the previous buyer.
     */
    internal fun repriceForBuyer(buyer: Contact?): Boolean {
        val cart = _cart.value
        if (!DiplomatPricing.isDiplomat(buyer)) {
            // Not a diplomat: lines still on the diplomat rate go back to their own group and price.
            val repriced = cart.count(DiplomatPricing::isOnDiplomatRate)
            // No line to restore and no diplomat was chosen before, so nothing changes and nothing
            // is logged. If the previous buyer was a diplomat, the removal is logged even with 0
            // lines.
            if (repriced == 0 && !DiplomatPricing.isDiplomat(_selectedCustomer.value)) return true
            if (repriced > 0) {
                // When this holds, the cart is left on the diplomat rate and false makes the
                // caller keep the diplomat as the buyer.
                if (cartFrozenBySubmission("diplomat-restore")) return false
                _cart.value = DiplomatPricing.restore(cart)
            }
            FileLogger.i(
                "InvoiceViewModel",
                "[diplomat] diplomat removed (${if (buyer == null) "no buyer" else "a buyer without a tax card"}) \u2014 " +
                    "$repriced line(s) back on their own VAT group and price"
            )
            // Returns true even when no line changed, so the buyer is always allowed to become a
            // non-diplomat here.
            return true
        }
        // TABLE: a diplomat can no longer be chosen once the table's orders went out with VAT.
        if (tableMode != null && tableOrdersWentWithVat(_openOrders.value)) {
            FileLogger.w(
                "InvoiceViewModel",
                "[diplomat] refused on the table \u2014 its ORDERs already went at full VAT (Q2 A)"
            )
            _uiState.value = InvoiceUiState.Error(
                "Diplomata se bira prije prve porud\u017ebine \u2014 porud\u017ebine ovog stola su ve\u0107 fiskalizovane sa PDV-om. Stornirajte ih i po\u0161aljite ponovo uz diplomatu."
            )
            return false
        }
        val zeroVatGroupId = diplomatZeroVatGroupId()
        // Only the `Applied` branch changes the cart. `NoZeroGroup` and `UnknownRate` leave it as
        // it was and return false.
        when (val switch = DiplomatPricing.apply(cart, zeroVatGroupId, ::lineOwnVatRate)) {
            is DiplomatPricing.Switch.NoZeroGroup -> {
                FileLogger.w("InvoiceViewModel", "[diplomat] refused \u2014 the company has no plain 0% VAT group")
                _uiState.value = InvoiceUiState.Error("Za prodaju diplomati potrebna je PDV grupa 0% bez oslobo\u0111enja.")
                return false
            }
            is DiplomatPricing.Switch.UnknownRate -> {
                // Fail closed: a line whose own rate is unknown is not repriced.
                FileLogger.w("InvoiceViewModel", "[diplomat] refused \u2014 a line's own VAT rate is unknown, nothing repriced")
                _uiState.value = InvoiceUiState.Error(DiplomatPricing.unknownRateMessage(switch.line))
                return false
            }
            is DiplomatPricing.Switch.Applied -> {
                // Only a real change to the cart is written. When every line already sits on the
                // diplomat rate, `apply` returns an equal cart, and the buyer is accepted without
                // the frozen-cart check.
                if (switch.cart != cart) {
                    if (cartFrozenBySubmission("diplomat-apply")) return false
                    _cart.value = switch.cart
                }
                // Counted on the cart as it was before the switch, so this is the number of lines
                // moved to the zero-VAT group just now. Lines already on it are not counted.
                val flipped = cart.count { !DiplomatPricing.isOnDiplomatRate(it) }
                FileLogger.i(
                    "InvoiceViewModel",
                    "[diplomat] buyer with a tax card chosen \u2014 the bill is on the plain 0% group " +
                        "(${cart.size} line(s), $flipped repriced now, VAT taken out)"
                )
                return true
            }
        }
    }

    /**
     * A line's own VAT rate, read from its product.
     */
    internal fun lineOwnVatRate(line: CartItem): BigDecimal? = productVatRate(line.product)

    /**
     * While a diplomat is the buyer, puts a newly added line on the zero-VAT group. When that is
     * impossible the line keeps its own rate and the reason is shown.
     */
    private fun diplomatLine(line: CartItem): CartItem {
        if (!DiplomatPricing.isDiplomat(_selectedCustomer.value)) return line
        val zeroVatGroupId = diplomatZeroVatGroupId()
        // Null either because there is no zero-VAT group or because `applyLine` gave up. The check
        // on `zeroVatGroupId` below tells the two apart.
        val repriced = zeroVatGroupId?.let { DiplomatPricing.applyLine(line, it, ::lineOwnVatRate) }
        if (repriced == null) {
            val reason = if (zeroVatGroupId == null) "the company has no plain 0% VAT group" else "its own VAT rate is unknown"
            FileLogger.w(
                "InvoiceViewModel",
                "[diplomat] added line left at its own rate \u2014 $reason; the sale will stop on it"
            )
            _uiState.value = InvoiceUiState.Error(DiplomatPricing.offRateMessage(line, zeroVatGroupId != null))
            // The unchanged line is still returned, so it is added at its own rate.
            return line
        }
        return repriced
    }

    /**
     * The cart lines as the current buyer is billed: for a diplomat every line is moved onto the
     * plain 0% VAT group where possible; for any other buyer the lines are restored to their own
     * VAT group ([DiplomatPricing.restore]).
     */
    private fun cartForCurrentBuyer(lines: List<CartItem>): List<CartItem> {
        // A non-diplomat buyer gets every line restored to its own VAT group, so switching away
        // from a diplomat undoes any earlier move to 0%.
        if (!DiplomatPricing.isDiplomat(_selectedCustomer.value)) return DiplomatPricing.restore(lines)
        val zeroGroup = diplomatZeroVatGroupId()
        if (zeroGroup == null) {
            // No pure-0% group to bill this sale onto — leave the rate alone rather than invent one.
            // [diplomatBillAccepted] stops the sale on the same condition.
            FileLogger.w(
                "InvoiceViewModel",
                "[diplomat] ${lines.size} line(s) put back for a diplomat left at their own rate " +
                    "— the company has no plain 0% VAT group; the sale will stop on them",
            )
            // The lines are returned untouched, not restored or repriced, so the sale reaches
            // diplomatBillAccepted with its lines off the 0% rate.
            return lines
        }
        // A null from applyLine keeps the line unchanged. That line then stays off the diplomat
        // rate and is counted below.
        val repriced = lines.map { DiplomatPricing.applyLine(it, zeroGroup, ::lineOwnVatRate) ?: it }
        // These lines are left at their own rate on purpose; diplomatBillAccepted refuses the sale
        // on the first of them before signing.
        val unknownRate = repriced.count { !DiplomatPricing.isOnDiplomatRate(it) }
        FileLogger.i(
            "InvoiceViewModel",
            "[diplomat] ${lines.size} line(s) put back for a diplomat — on the plain 0% group" +
                if (unknownRate > 0) ", $unknownRate left at their own rate (own VAT rate unknown); the sale will stop on them" else "",
        )
        return repriced
    }

    /**
     * Stops a diplomat bill that still has a line off the 0% rate, before signing: either the
     * line's own VAT rate is unknown, or the company has no plain 0% VAT group.
     *
     * Returns true when the bill may proceed.
     */
    private fun diplomatBillAccepted(buyer: Contact?, cart: List<CartItem>): Boolean {
        if (!DiplomatPricing.isDiplomat(buyer)) return true
        val offRateLine = DiplomatPricing.firstLineOffDiplomatRate(cart) ?: return true
        val hasZeroGroup = diplomatZeroVatGroupId() != null

        // When a zero group exists, the only remaining reason a line is off the 0% rate is that
        // its own VAT rate is unknown.
        val blockedBy = when {
            hasZeroGroup -> "its own VAT rate is unknown"
            else -> "the company has no plain 0% VAT group"
        }
        FileLogger.w("InvoiceViewModel", "[diplomat] sale refused before signing — a line is not on the 0% rate: $blockedBy")
        _uiState.value = InvoiceUiState.Error(
            message = DiplomatPricing.offRateMessage(offRateLine, hasZeroGroup),
        )
        return false
    }

    /**
     * When a reopened table's orders point at one buyer, looks that buyer up and chooses them
     * as the diplomat buyer; otherwise logs why nobody was chosen.
     */
    private fun preselectTableDiplomat(orders: List<InvoiceListResponse>) {
        // The decision uses the buyer id of each order, whether any order carried VAT, and whether
        // a customer is already chosen.
        val action = tableDiplomatPreselect(
            orders.map { it.contact?.id },
            tableOrdersWentWithVat(orders),
            _selectedCustomer.value != null,
        )
        when (action) {
            is TableDiplomatPreselect.Skip -> action.reason?.let {
                FileLogger.i("InvoiceViewModel", "[diplomat] table reopened, its ORDERs name one kupac — not chosen: $it")
            }
            is TableDiplomatPreselect.Resolve -> viewModelScope.launch { PreselectTableDiplomatJob(action, this@InvoiceViewModel)() }
            else -> Unit
        }
    }

    /** True when any of the table's orders was billed with VAT. */
    private fun tableOrdersWentWithVat(orders: List<InvoiceListResponse>): Boolean =
        orders.any { order ->
            DiplomatPricing.orderWentWithVat(
                order.invoiceLines.orEmpty().map { it.vatRate },
                order.totalVatAmount,
            )
        }

    /** The buyer of the sale being sent: the one from the payment details, else the selected customer. */
    private fun buyerForSubmission(): Contact? =
        pendingPaymentDetails?.customer ?: _selectedCustomer.value

    /**
     * Refuses the sale before signing when the buyer's identification number fails the backend's
     * rule; a foreign buyer identified by a domestic type is only logged. Returns true when the
     * sale may proceed.
     */
    private fun buyerAccepted(buyer: Contact?): Boolean {
        val problem = buyerIdProblem(buyer)
        if (problem == null) {
            if (foreignTinWarning(buyer) != null) {
                FileLogger.w(
                    "InvoiceViewModel",
                    "Sale goes with a buyer saved abroad but identified by ${buyer?.identificationType ?: "no type → PIB"} — warned, not refused",
                )
            }
            return true
        }
        FileLogger.w(
            "InvoiceViewModel",
            "Sale refused before signing: the buyer's identification number fails the backend's rule (${buyer?.identificationType ?: "no type → PIB"})",
        )
        // A missing name yields an empty name inside the quotes of the message.
        val buyerName = buyer?.name?.trim() ?: ""
        _uiState.value = InvoiceUiState.Error(
            message = "Kupac „$buyerName“: $problem. Ispravite podatke partnera ili izaberite drugog kupca.",
        )
        return false
    }

    internal fun createInvoiceWithDetails(paymentDetailsData: PaymentDetailsData) {
        val invoiceType = _selectedInvoiceType.value
        val paymentMethod = _selectedPaymentMethod.value
        if (invoiceType == null || paymentMethod == null) {
            _uiState.value = InvoiceUiState.Error(message = "Invoice type and payment method must be selected")
            return
        }
        // Both checks run before pendingPaymentDetails is replaced, so a refused sale leaves the
        // earlier details and payment in place.
        if (!buyerAccepted(paymentDetailsData.customer)) return
        if (!diplomatBillAccepted(paymentDetailsData.customer, _cart.value)) return
        pendingPaymentDetails = paymentDetailsData
        // SPLIT with no split items falls back to one payment of the whole fiscal total in the
        // SPLIT type.
        val payments = if (paymentMethod == PaymentMethod.SPLIT && _pendingSplitPaymentItems.value.isNotEmpty()) {
            _pendingSplitPaymentItems.value
        } else {
            listOf(InvoiceRequest.PaymentItem(paymentMethod.apiValue, calculateFiscalTotal()))
        }
        // Set before any refusal below, so retryLastOperation can resubmit this payment after the
        // open orders load.
        pendingPaymentItems = payments
        // A new set of payment details needs the change modal confirmed again.
        changeModalConfirmed = false
        _showPaymentDetailsDialog.value = false
        // The open orders decide between closing the table as a summary and a plain sale, so
        // nothing may branch on them until they have loaded.
        if (refuseUntilOpenOrdersLoaded("NAČIN PLAĆANJA (${payments.joinToString("+") { it.type }})")) return

        // A table with open orders is closed as one summary of them; the cart is not submitted on
        // this path.
        if (tableMode != null && _openOrders.value.isNotEmpty()) {
            // Paying now would bill the open orders and skip the unsent cart items, so the cart
            // must be sent as an ORDER first.
            if (_cart.value.isNotEmpty()) {
                FileLogger.i(
                    "InvoiceViewModel",
                    "[table-pay] NAČIN PLAĆANJA (${payments.joinToString("+") { it.type }}) refused " +
                        "— the table has open orders and the cart has unsent items: ORDER first",
                )
                _uiState.value = InvoiceUiState.Error(
                    message = "Ovaj sto već ima poslate narudžbine, a dodali ste nove stavke koje još nisu poslate. " +
                        "Prvo ih pošaljite dugmetom „ORDER“, pa onda naplatite sve zajedno preko „GOTOVINA“.",
                    isInfo = true,
                )
                return
            }
            closeTableAsSummary(payments)
            return
        }
        if (tableMode != null) {
            FileLogger.i(
                "InvoiceViewModel",
                "[table-pay] NAČIN PLAĆANJA (${payments.joinToString("+") { it.type }}) " +
                    "— the table has no open orders: the cart is paid as a plain sale",
            )
        }
        if (tableMode != null) {
            // Table mode claims the submission flag here, so a second tap while one is in flight
            // is ignored.
            if (!_isSubmitting.compareAndSet(false, true)) {
                FileLogger.w("InvoiceViewModel", "createInvoiceWithDetails IGNORED — submission in progress")
                return
            }
            proceedWithInvoiceCreation()
        } else {
            checkCashDepositBeforeInvoice()
        }
    }

    fun loadCustomers(searchQuery: String = "") {
        // The search runs on the IO dispatcher; its results replace the customer list as a whole.
        viewModelScope.launch(Dispatchers.IO) {
            customerSearchService.search(searchQuery) { result ->
                CustomerResultHandler(this@InvoiceViewModel, result)()
            }
        }
    }

    fun clearError() {
        // Only an error is cleared; Loading and Success are left as they are.
        if (_uiState.value is InvoiceUiState.Error) {
            _uiState.value = InvoiceUiState.Success
        }
    }

    fun retryLastOperation() {
        _uiState.value = InvoiceUiState.Success
        // The reread starts but is not awaited; a retry with a pending payment still goes on to
        // resubmit below.
        if (tableMode != null && !_openOrdersLoaded.value) {
            FileLogger.i("InvoiceViewModel", "[table-pay] retry — reading the table's open orders again")
            refreshOpenOrders()
        }
        // A pending payment means the last attempt was a submission; otherwise the failure came
        // from loading, so price lists are read again.
        if (pendingPaymentItems != null) {
            if (!_isSubmitting.compareAndSet(false, true)) {
                FileLogger.w("InvoiceViewModel", "retryLastOperation IGNORED — submission already in progress")
                return
            }
            checkCashDepositBeforeInvoice()
        } else {
            loadPriceLists()
        }
    }

    fun calculateTotalDiscount(): BigDecimal =
        CartCalculator.totalDiscount(_cart.value, _globalDiscountPercent.value)

    /**
     * In table mode, refuses the payment [button] until the table's open orders have loaded,
     * reading them again when the last read failed. Returns true when refused.
     */
    private fun refuseUntilOpenOrdersLoaded(button: String): Boolean {
        // Outside table mode, or once the orders have loaded, payment is never held back here.
        if (tableMode == null || _openOrdersLoaded.value) return false
        val loading = _isLoadingOpenOrders.value
        FileLogger.w(
            "InvoiceViewModel",
            "[table-pay] $button refused — the table's open orders have not loaded yet " +
                if (loading) "(read in flight)" else "(last read failed — reading again)",
        )
        _uiState.value = InvoiceUiState.Error(
            message = if (loading) {
                "Orderi ovog stola se još učitavaju — naplata je moguća čim se učitaju."
            } else {
                "Orderi ovog stola nisu učitani, pa ne znamo da li sto već ima otvoren račun. " +
                    "Učitavaju se ponovo — pokušajte naplatu za trenutak."
            },
            isInfo = true,
        )
        // A read already in flight is not started again; only a failed read is repeated.
        if (!loading) refreshOpenOrders()
        return true
    }

    /**
     * Reloads the open orders of the current table. Does nothing outside table mode.
     */
    fun refreshOpenOrders() {
        // This returns before launching, so the loading flag never changes outside table mode.
        val tm = tableMode ?: return   // table mode only
        viewModelScope.launch {
            _isLoadingOpenOrders.value = true
            try {
                val response = withContext(Dispatchers.IO) {
                    invoiceService.getOrdersForTable(tm.tableId)
                }
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    // A successful response with a null list clears the open orders instead of
                    // keeping the previous ones.
                    _openOrders.value = OpenOrdersFilter(body.data.data ?: emptyList(), recentlyConsumedIkofs.value)()
                    // Only the first successful read marks the orders as loaded and preselects the table's diplomat.
                    if (!_openOrdersLoaded.value) {
                        _openOrdersLoaded.value = true
                        FileLogger.i("InvoiceViewModel",
                            "[table-pay] open orders loaded — payment allowed (orders=${_openOrders.value.size})")
                        preselectTableDiplomat(_openOrders.value)
                    }
                } else {
                    FileLogger.w("InvoiceViewModel",
                        "[table-pay] open orders read failed: HTTP ${response.code()} (loaded before=${_openOrdersLoaded.value})")
                    val msg = ApiErrorHelper.reportHttpError(response, "getOrdersForTable", "Nije moguće učitati narudžbine")
                    // On failure, the previous open orders and the loaded flag are kept, and only
                    // the UI state changes.
                    _uiState.value = InvoiceUiState.Error(msg, isRetryable = true)
                }
            } catch (e: CancellationException) {
                // Cancellation is not a failure; rethrow it.
                throw e
            } catch (e: InterruptedIOException) {
                // A socket timeout is a real failure; any other interruption means the
                // request was cancelled mid-flight and is ignored.
                if (e is SocketTimeoutException) {
                    FileLogger.w("InvoiceViewModel",
                        "[table-pay] open orders read timed out (loaded before=${_openOrdersLoaded.value})")
                    ApiErrorHelper.reportException(e, "InvoiceVM.refreshOpenOrders")
                    _uiState.value = InvoiceUiState.Error(
                        NetworkErrorHandler.parseException(e).userMessage,
                        isRetryable = true
                    )
                } else {
                    FileLogger.d("InvoiceViewModel",
                        "refreshOpenOrders interrupted (cancelled mid-flight) — ignored")
                }
            } catch (e: Exception) {
                FileLogger.w("InvoiceViewModel",
                    "[table-pay] open orders read failed: ${e.javaClass.simpleName} (loaded before=${_openOrdersLoaded.value})")
                ApiErrorHelper.reportException(e, "InvoiceVM.refreshOpenOrders")
                _uiState.value = InvoiceUiState.Error(
                    NetworkErrorHandler.parseException(e).userMessage,
                    isRetryable = true
                )
            } finally {
                // Reset on every exit path.
                _isLoadingOpenOrders.value = false
            }
        }
    }

    /**
     * Sends the cart to the kitchen for the current table as a single "ORDER" payment item,
     * submitted through [InvoiceSubmissionService] so it can be queued when offline.
     * Only one submission runs at a time, guarded by `_isSubmitting.compareAndSet`.
     */
    fun sendOrderForTable() {
        // Outside table mode the call is only logged, and no error reaches the UI.
        val tableCtx = tableMode ?: run {
            FileLogger.w("InvoiceViewModel", "sendOrderForTable called outside table mode — ignored")
            return
        }
        val cart = _cart.value
        if (cart.isEmpty()) {
            _uiState.value = InvoiceUiState.Error("Korpa je prazna")
            return
        }
        // The buyer check runs before the submit flag is taken, so a refused bill does not block
        // later submissions.
        if (!diplomatBillAccepted(buyerForSubmission(), cart)) return
        // The flag is taken before the coroutine starts, so a second tap that arrives before
        // launch runs is still rejected. Every check that can refuse the call runs above this
        // line, so a refusal never leaves the flag set.
        if (!_isSubmitting.compareAndSet(false, true)) {
            FileLogger.w("InvoiceViewModel", "sendOrderForTable IGNORED — submission in progress")
            return
        }
        viewModelScope.launch {
            try {
                // Switch to the main thread before the submit starts.
                withContext(Dispatchers.Main) {
                }
                // Re-read the cart and discount; they may have changed since the tap.
                val cartSnapshot = _cart.value
                val globalDiscount = _globalDiscountPercent.value
                // This is used only for the log below. It counts cart items that compare equal.
                val prepGroups = cartSnapshot.groupingBy { it }.eachCount()
                if (prepGroups.size > 1) {
                    FileLogger.i("InvoiceViewModel",
                        "[KDS][segments] sending ORDER for table ${tableCtx.tableId} with ${prepGroups.size} prep segments: $prepGroups")
                }

                // The cart may have been cleared in the meantime.
                if (cartSnapshot.isEmpty()) {
                    FileLogger.e("InvoiceViewModel", "[guard] sendOrderForTable blocked — cart emptied after POŠALJI tap")
                    withContext(Dispatchers.Main) {
                        _uiState.value = InvoiceUiState.Error(
                            "Narudžbina nije poslata — korpa je prazna (povuci za osvežavanje)"
                        )
                    }
                    return@launch
                }

                // One "ORDER" payment item carrying the full fiscal total of the cart.
                val fiscalTotal = CartCalculator.fiscalTotal(cartSnapshot, globalDiscount)
                val paymentItems = listOf(
                    InvoiceRequest.PaymentItem(
                        type = "ORDER",
                        amount = fiscalTotal
                    )
                )
                val invoiceRequest = buildInvoiceRequest(paymentItems, cartSnapshot, globalDiscount)
                // Fresh idempotency key per submit.
                val idempotencyKey = UUID.randomUUID().toString()
                // The same key is stored on the request and passed to submit, so both carry one
                // value for this submission.
                invoiceRequest.offlineIdempotencyKey = idempotencyKey

                // If submit throws, the error is shown and the method returns before
                // handleTableOpOutcome, so the cart callback never runs and the cart is kept.
                val outcome = try {
                    invoiceSubmissionService.submit(invoiceRequest, idempotencyKey)
                } catch (e: Exception) {
                    FileLogger.e("InvoiceViewModel", "sendOrderForTable submit threw: ${e.message}", e)
                    withContext(Dispatchers.Main) { showOrderSendError(e) }
                    return@launch
                }
                // The cart is cleared only through this callback, so what clears it is decided by
                // handleTableOpOutcome.
                handleTableOpOutcome(outcome, "Narudžbina poslata u kuhinju", invoiceRequest, OrderSentCleanup(this@InvoiceViewModel))
            } finally {
                // This runs on every exit of the coroutine, including both return@launch paths.
                // Without it, every later sendOrderForTable call would be ignored.
                _isSubmitting.value = false
            }
        }
    }

    /**
     * Resolves the buyer contact for the summary: the local contact cache first, then the API
     * with a 5 second timeout. Returns the contact, or null, together with a tag naming its
     * source ("cache", "api", "api_http_<code>" or "api_failed"). The API call is blocking.
     */
    internal fun resolveSummaryBuyerContact(contactId: Int): Pair<Contact?, String> {
        // A cache hit skips the network entirely. If several contacts share the id, the first one
        // wins.
        val cached = offlineDataStore.getContacts().firstOrNull { it.id == contactId }
        if (cached != null) return cached.toContact() to "cache"

        // API fallback; any failure yields null instead of an error.
        return try {
            val call = invoiceService.getContact(contactId)
            // This bounds only this call to 5 seconds. execute() blocks the calling thread, so
            // this must not run on the main thread.
            call.timeout().timeout(5, TimeUnit.SECONDS)
            val resp = call.execute()
            val contact = resp.body()?.data
            // A success with no data is reported by its code, for example "api_http_200" with a
            // null contact.
            if (resp.isSuccessful && contact != null) contact to "api" else null to "api_http_${resp.code()}"
        } catch (e: Exception) {
            // Any exception, including the 5 second timeout, yields a null contact tagged
            // "api_failed".
            null to "api_failed"
        }
    }

    private fun closeTableAsSummary(payments: List<InvoiceRequest.PaymentItem>) {
        // Outside table mode there is nothing to close, so this returns without any error state.
        val tableMode = this.tableMode ?: return
        if (payments.isEmpty()) {
            _uiState.value = InvoiceUiState.Error("Izaberite na\u010din pla\u0107anja")
            return
        }
        val orders = _openOrders.value
        // Orders without an ikof are left out of this list but still count toward ordersTotal
        // below.
        val orderIkofs = orders.mapNotNull { it.montenegroInvoice?.ikof }
        if (orderIkofs.isEmpty()) {
            _uiState.value = InvoiceUiState.Error("Nema otvorenih narud\u017ebina za naplatu")
            return
        }
        // Total from the ORDERs themselves, not from the cart.
        val ordersTotal = orders.fold(BigDecimal.ZERO) { acc, o ->
            acc + BigDecimal.valueOf(o.totalPrice)
        }.setScale(2, RoundingMode.HALF_UP)

        // Pin the payment split to the orders' total: a single payment takes the
        // whole total, otherwise the last row takes what the other rows leave.
        val reconciled = if (payments.size == 1) {
            // The amount entered on a single payment row is ignored and replaced by the orders'
            // total.
            listOf(payments[0].copy(amount = ordersTotal))
        } else {
            val head = payments.dropLast(1)
            val headSum = head.fold(BigDecimal.ZERO) { acc, p -> acc + p.amount }
                .setScale(2, RoundingMode.HALF_UP)
            // The last row takes what is left of the orders' total, so the rows always sum to it:
            // total 25.00 with rows 10.00 and 20.00 gives 10.00 and 15.00. If the other rows
            // already exceed the total, the last row comes out zero or negative.
            val last = (ordersTotal - headSum).setScale(2, RoundingMode.HALF_UP)
            head + payments.last().copy(amount = last)
        }

        val summaryPayments = reconciled
        val summaryOrderIkofs = orderIkofs
        // Logged so that splits that don't sum to the order total can be diagnosed.
        FileLogger.i("InvoiceViewModel",
            "closeTableAsSummary: ordersTotal=$ordersTotal ikofs=${summaryOrderIkofs.size} " +
            "payments=[" + summaryPayments.joinToString { "${it.type}=${it.amount}" } + "]"
        )

        // The buyer is chosen from the table's orders and the Pay-screen pick; a
        // pick from the Pay screen has to be accepted before the summary goes out.
        val summarySelection = summaryPayments
        val summaryBuyer = chooseSummaryBuyer(orders.map { it.contact?.id }, buyerForSubmission())
        // Returns without setting an error state when the Pay-screen buyer is not accepted.
        if (summaryBuyer.source == SummaryBuyerSource.PAYMENT && !buyerAccepted(summaryBuyer.picked)) return
        // A diplomat over orders that went at full VAT refuses the SUMMARY.
        val summaryOrdersCarryVat = tableOrdersWentWithVat(orders)
        val refusal = diplomatSummaryRefusal(summaryBuyer.picked, summaryOrdersCarryVat)
        if (refusal != null) {
            FileLogger.w(
                "InvoiceViewModel",
                "[table-pay] SUMMARY refused — a diplomat over ORDERs that went at full VAT (Q2 A)")
            _uiState.value = InvoiceUiState.Error(refusal)
            return
        }
        // Single-shot: a second tap while a submission is in flight is ignored.
        if (!_isSubmitting.compareAndSet(false, true)) {
            FileLogger.w(
                "InvoiceViewModel",
                "closeTableAsSummary IGNORED — submission in progress"
            )
            return
        }
        viewModelScope.launch { CloseTableAsSummaryJob(summaryBuyer, summaryOrdersCarryVat, this@InvoiceViewModel, tableMode, summaryOrderIkofs, summarySelection)(this) }
    }

    /**
     * Settles a table op's outcome. A routed outcome is first polled until the
     * routing yields its result; the result is then handled on the main thread.
     */
    internal suspend fun handleTableOpOutcome(
        outcome: InvoiceSubmissionOutcome,
        successText: String,
        request: InvoiceRequest? = null,
        onSuccess: () -> Unit,
    ) {
        // A routed outcome is replaced by the result of polling; every other outcome is handled as
        // it came in.
        val terminal: InvoiceSubmissionOutcome = when (outcome) {
            is InvoiceSubmissionOutcome.Online.Routed -> {
                val correlationId = outcome.correlationId
                val preSigned = outcome.preSigned
                invoiceSubmissionService.pollRouting(correlationId, preSigned)
            }
            else -> outcome
        }
        // The original outcome is passed along with the terminal one, so the body can still tell
        // that the op was routed.
        withContext(Dispatchers.Main) { TableOpOutcomeHandler(terminal, successText, this@InvoiceViewModel, onSuccess, request, outcome)(this) }
    }

    /**
     * Prints the routed source receipt on the IO dispatcher; leaving the screen
     * does not cancel the print.
     */
    internal fun printRoutedSourceReceipt(routing: RoutingStatusResponse) {
        // NonCancellable keeps the print running when viewModelScope is cancelled.
        viewModelScope.launch(Dispatchers.IO + NonCancellable) { PrintRoutedSourceReceiptJob(routing)() }
    }

    /**
     * The one-shot cart-emptied notice: [lineCount] lines were cleared, and
     * [id] tells one notice from the next.
     */
    data class EmptiedCartNotice(val id: Long, val lineCount: Int)

    data class BarcodeScanFeedback(
        val message: String,
        val isSuccess: Boolean,
    )

    data class CertificateExpiryState(
        val daysLeft: Int,
        val expiryDate: String,
    )

    /**
     * A sale whose response never arrived: its key, the request as submitted,
     * and the signature of the cart it was rung from.
     */
    internal data class UnansweredSale(
        val key: String,
        val request: InvoiceRequest,
        val cartSignature: String,
    )

    /**
     * A cart that was emptied, kept with its notice, its lines and its global
     * discount so that it can be restored.
     */
    private class EmptiedCart(
        val notice: EmptiedCartNotice,
        val items: List<CartItem>,
        val globalDiscountPercent: Double,
        val restoredAt: String?,
        // Whether a submission was in flight when the cart was emptied.
        val submissionInFlight: Boolean,
    )
}

/**
 * Sales search match: the name is matched with the search fold, SKU and
 * barcode with a case-insensitive contains.
 */
fun productMatchesSalesSearch(product: Product, query: String): Boolean =
    searchFoldMatches(product.name, query) ||
        (product.sku?.contains(query, ignoreCase = true) == true) ||
        (product.barcode?.contains(query, ignoreCase = true) == true)
