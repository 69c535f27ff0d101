package me.jalvavia.ui.sales.compose

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.math.BigDecimal
import java.time.Instant
import java.util.Comparator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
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
import me.jalvavia.data.model.sync.SyncVatGroup
import me.jalvavia.data.model.table.TableModeContext
import me.jalvavia.data.remote.InvoiceService
import me.jalvavia.data.repository.ArticleNoteRepository
import me.jalvavia.data.repository.CartRepository
import me.jalvavia.data.sales.InvoiceRequestBuilder
import me.jalvavia.data.sales.ReceiptSynthesizer
import me.jalvavia.data.sales.ScanStopMessage
import me.jalvavia.data.sync.CashDepositCheckService
import me.jalvavia.data.sync.CertificateExpiryService
import me.jalvavia.data.sync.CompanyTaxStatusService
import me.jalvavia.data.sync.CustomerSearchService
import me.jalvavia.data.sync.InvoiceSubmissionService
import me.jalvavia.data.sync.SalesCatalogService
import me.jalvavia.data.sync.ScaleLabelLookup
import me.jalvavia.data.sync.TablesEvent
import me.jalvavia.data.sync.TablesEventBus
import me.jalvavia.util.log.FileLogger

class InvoiceViewModel(
    application: Application,
    private val sessionManager: SessionManager,
    private val settingsManager: SettingsManager,
    private val terminalConfigStore: TerminalConfigStore,
    private val offlineDataStore: OfflineDataStore,
    private val invoiceService: InvoiceService,
    private val cartRepository: CartRepository,
    private val invoiceRequestBuilder: InvoiceRequestBuilder,
    private val receiptSynthesizer: ReceiptSynthesizer,
    private val salesCatalogService: SalesCatalogService,
    private val cashDepositCheckService: CashDepositCheckService,
    private val customerSearchService: CustomerSearchService,
    private val invoiceSubmissionService: InvoiceSubmissionService,
    private val certificateExpiryService: CertificateExpiryService,
    private val companyTaxStatusService: CompanyTaxStatusService,
    private val articleNoteRepository: ArticleNoteRepository,
    // Atlas Fly table context — null in the retail flow; non-null activates the
    // table branch + event subscription.
    val tableMode: TableModeContext?,
    private val tablesEventBus: TablesEventBus?
) : AndroidViewModel(application) {

    /**
     * This is built from the application context rather than passed in like the other stores.
     */
    private val priceListSelectionStore = PriceListSelectionStore(application)

    /**
     * The screen starts in Loading until a later state is set. Nothing in this block moves it out
     * of Loading.
     */
    private val _uiState = MutableStateFlow<InvoiceUiState>(InvoiceUiState.Loading)
    val uiState: StateFlow<InvoiceUiState> = _uiState.asStateFlow()

    private val _priceLists = MutableStateFlow<List<PriceList>>(emptyList())
    val priceLists: StateFlow<List<PriceList>> = _priceLists.asStateFlow()

    private val _categories = MutableStateFlow<List<Category>>(emptyList())
    val categories: StateFlow<List<Category>> = _categories.asStateFlow()

    /** Display order for [categories]. */
    val categoryDisplayOrder: Comparator<Category> = catalogCategoryOrder

    private val _selectedCategory = MutableStateFlow<Category?>(null)
    val selectedCategory: StateFlow<Category?> = _selectedCategory.asStateFlow()

    private val _selectedPriceList = MutableStateFlow<PriceList?>(null)
    val selectedPriceList: StateFlow<PriceList?> = _selectedPriceList.asStateFlow()

    private val _allProducts = MutableStateFlow<List<Product>>(emptyList())
    private val _filteredProducts = MutableStateFlow<List<Product>>(emptyList())
    val filteredProducts: StateFlow<List<Product>> = _filteredProducts.asStateFlow()

    // Cart state
    private val _cart = MutableStateFlow<List<CartItem>>(emptyList())
    val cart: StateFlow<List<CartItem>> = _cart.asStateFlow()

    private val _restoredCartAt = MutableStateFlow<String?>(null)
    val restoredCartAt: StateFlow<String?> = _restoredCartAt.asStateFlow()

    // Captured at construction: cart restore applies only outside table mode.
    private var cartRestorePending = tableMode == null

    // One-shot notice after the cart was emptied; dismissed by the screen.
    internal data class EmptiedCartNotice(
        val staleWeClear: List<String>,
        val retiredLiChIds: List<String>,
        /** True when a retired line was removed but open legs were kept. */
        val keptOpenLegs: Boolean
    ) {
        /**
         * The branch order matters. When keptOpenLegs is true, that message wins and staleWeClear
         * is not shown even if it is non-empty. The last branch is reached only when keptOpenLegs
         * is false and staleWeClear is empty.
         */
        fun toMessage(): String = when {
            keptOpenLegs -> "${retiredLiChIds.size} ${rebaseLabel("label", "labels", retiredLiChIds.size)} need manual clearing in Tessa (open tickets) — waiter action required"
            staleWeClear.isNotEmpty() -> "Highlights reset: ${staleWeClear.joinToString(", ")}"
            else -> "${retiredLiChIds.size} retired ${rebaseLabel("ingredient", "ingredients", retiredLiChIds.size)} cleared from the cart (label retired with its group)"
        }
    }

    /**
     * Only one notice is held at a time, so a newer notice replaces an older one not yet
     * dismissed.
     */
    private val _emptiedCartNotice = MutableStateFlow<EmptiedCartNotice?>(null)
    internal val emptiedCartNotice: StateFlow<EmptiedCartNotice?> = _emptiedCartNotice.asStateFlow()

    // When set, the next item opens its own invoice segment.
    private val _pendingNewSegment = MutableStateFlow(false)
    val pendingNewSegment: StateFlow<Boolean> = _pendingNewSegment.asStateFlow()

    // Whether workshop segments are enabled (from settings).
    val segmentsEnabled: StateFlow<Boolean> = settingsManager.segmentsEnabled

    // Global discount as percentage (0-100)
    private val _globalDiscountPercent = MutableStateFlow(0.0)
    val globalDiscountPercent: StateFlow<Double> = _globalDiscountPercent.asStateFlow()

    // Cart expanded state (collapse/expand)
    private val _isCartExpanded = MutableStateFlow(false)
    val isCartExpanded: StateFlow<Boolean> = _isCartExpanded.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    // Last barcode/QR scan result feedback.
    private val _barcodeScanFeedback = MutableStateFlow<BarcodeScanFeedback?>(null)
    val barcodeScanFeedback: StateFlow<BarcodeScanFeedback?> = _barcodeScanFeedback.asStateFlow()

    // Full-screen scan stop alert; null = none.
    private val _scanStop = MutableStateFlow<ScanStopMessage?>(null)
    val scanStop: StateFlow<ScanStopMessage?> = _scanStop.asStateFlow()

    // Lookup for scale-embedded labels, created on first use.
    private val scaleLabelLookup: ScaleLabelLookup by lazy {
        // The customer is passed as a lambda rather than a value, so it is not fixed when the
        // lookup is built. Because of the lazy delegate, nothing here is constructed unless a
        // scale label is actually looked up.
        ScaleLabelLookup(
            billingService = invoiceService,
            resolveOffline = ::scaleLabelLookupFallback,
            customerId = { scaleLabelLookupCustomer(this) }
        )
    }

    // Dialog state
    private val _showPaymentMethodDialog = MutableStateFlow(false)
    val showPaymentMethodDialog: StateFlow<Boolean> = _showPaymentMethodDialog.asStateFlow()

    private val _showPaymentDetailsDialog = MutableStateFlow(false)
    val showPaymentDetailsDialog: StateFlow<Boolean> = _showPaymentDetailsDialog.asStateFlow()

    private val _showCustomerSelectionDialog = MutableStateFlow(false)
    val showCustomerSelectionDialog: StateFlow<Boolean> = _showCustomerSelectionDialog.asStateFlow()

    private val _selectedInvoiceType = MutableStateFlow<InvoiceType?>(null)
    val selectedInvoiceType: StateFlow<InvoiceType?> = _selectedInvoiceType.asStateFlow()

    // Payment selection state
    private val _selectedPaymentMethod = MutableStateFlow<PaymentMethod?>(null)
    val selectedPaymentMethod: StateFlow<PaymentMethod?> = _selectedPaymentMethod.asStateFlow()

    // Customer selection state
    private val _selectedCustomer = MutableStateFlow<Contact?>(null)
    val selectedCustomer: StateFlow<Contact?> = _selectedCustomer.asStateFlow()

    private val _customers = MutableStateFlow<List<Contact>>(emptyList())
    val customers: StateFlow<List<Contact>> = _customers.asStateFlow()

    // Zero-rate VAT groups, initially from offline data.
    private val _zeroVatGroups = MutableStateFlow(offlineExemptVatGroups())
    val zeroVatGroups: StateFlow<List<SyncVatGroup>> = _zeroVatGroups.asStateFlow()

    // Previously used notes, initially from the cache.
    private val _savedNotes = MutableStateFlow(cachedSavedNotes())
    val savedNotes: StateFlow<List<String>> = _savedNotes.asStateFlow()

    // Outcome of the last "save preset" attempt:
    //   null  = untouched, true = saved, false = failed / nothing to save
    private val _notePresetSaveResult = MutableStateFlow<Boolean?>(null)
    val notePresetSaveResult: StateFlow<Boolean?> = _notePresetSaveResult.asStateFlow()

    // Cash deposit dialog state
    private val _showCashDepositDialog = MutableStateFlow(false)
    val showCashDepositDialog: StateFlow<Boolean> = _showCashDepositDialog.asStateFlow()

    // Change amount to show after invoice creation; null = no modal.
    private val _showChangeModal = MutableStateFlow<java.math.BigDecimal?>(null)
    /**
     * BigDecimal keeps the change amount exact. A zero amount is a value and is distinct from
     * null.
     */
    val showChangeModal: StateFlow<java.math.BigDecimal?> = _showChangeModal.asStateFlow()

    // Whether cashiers may defer a deposit entry; defaults to true.
    private val _allowDeferDeposit = MutableStateFlow(true)
    val allowDeferDeposit: StateFlow<Boolean> = _allowDeferDeposit.asStateFlow()

    // Deposit check on page load in progress.
    private val _isCheckingDepositOnLoad = MutableStateFlow(false)
    val isCheckingDepositOnLoad: StateFlow<Boolean> = _isCheckingDepositOnLoad.asStateFlow()

    // Deposit check before invoice creation in progress.
    private val _isCheckingDepositBeforeInvoice = MutableStateFlow(false)
    val isCheckingDepositBeforeInvoice: StateFlow<Boolean> = _isCheckingDepositBeforeInvoice.asStateFlow()

    // Loading state for invoice creation
    private val _isSubmitting = MutableStateFlow(false)
    val isSubmitting: StateFlow<Boolean> = _isSubmitting.asStateFlow()

    /** Guard for the "Uitkomst onbekend" (unknown outcome) path. */
    internal val unknownOutcomeGuard = UnknownOutcomeGuard()

    /** The "Uitkomst onbekend" prompt for the current cart; null = none. */
    private val _unknownOutcomePrompt = MutableStateFlow<UnknownOutcomePrompt?>(null)
    val unknownOutcomePrompt: StateFlow<UnknownOutcomePrompt?> = _unknownOutcomePrompt.asStateFlow()

    // Invoice success
    private val _invoiceSuccess = MutableStateFlow<InvoiceResult?>(null)
    val invoiceSuccess: StateFlow<InvoiceResult?> = _invoiceSuccess.asStateFlow()

    /** Atlas Fly: set once a table operation is done. */
    private val _tableOpDone = MutableStateFlow(false)
    val tableOpDone: StateFlow<Boolean> = _tableOpDone.asStateFlow()

    // Line items of the last invoice
    private val _invoiceLineItems = MutableStateFlow<List<InvoiceLineItem>>(emptyList())
    val invoiceLineItems: StateFlow<List<InvoiceLineItem>> = _invoiceLineItems.asStateFlow()

    private val _invoiceCustomer = MutableStateFlow<Contact?>(null)
    val invoiceCustomer: StateFlow<Contact?> = _invoiceCustomer.asStateFlow()

    private val _invoiceNote = MutableStateFlow<String?>(null)
    val invoiceNote: StateFlow<String?> = _invoiceNote.asStateFlow()

    // Payment breakdown of the last invoice
    private val _invoicePaymentItems = MutableStateFlow<List<PaymentItem>>(emptyList())
    val invoicePaymentItems: StateFlow<List<PaymentItem>> = _invoicePaymentItems.asStateFlow()

    // Split payments entered in the payment dialog.
    private val _pendingSplitPaymentItems = MutableStateFlow<List<PaymentItem>>(emptyList())

    // Certificate expiry warning
    private val _certificateExpiry = MutableStateFlow<CertificateExpiryService.CertificateExpiry?>(null)
    val certificateExpiry: StateFlow<CertificateExpiryService.CertificateExpiry?> = _certificateExpiry.asStateFlow()

    // Shutoff card; null = no card.
    private val _shutoffCard = MutableStateFlow<CompatReceiver.ShutoffCard?>(null)
    val shutoffCard: StateFlow<CompatReceiver.ShutoffCard?> = _shutoffCard.asStateFlow()

    // Open orders from the server, before the recently consumed ikofs are taken out.
    private val _openOrders = MutableStateFlow<List<OpenOrder>>(emptyList())

    // Ikofs consumed by a local submit, kept out of the open-order banner.
    internal val recentlyConsumedIkofs = MutableStateFlow<Map<String, Instant>>(emptyMap())

    // What the banner renders: server orders minus the recently consumed ones.
    val openOrders: StateFlow<List<OpenOrder>> = combine(
        _openOrders,
        recentlyConsumedIkofs
    ) { orders, consumed -> orders.filter { it.ikof !in consumed } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * A refresh alone does not make firstOpenOrdersReadInFlight true. Loaded=false with
     * loading=true gives true. Loaded=true with loading=true (a later refresh) gives false, so
     * only the first read is reported as in flight.
     */
    private val _isLoadingOpenOrders = MutableStateFlow(false)
    val isLoadingOpenOrders: StateFlow<Boolean> = _isLoadingOpenOrders.asStateFlow()

    // Outside table mode there are no open orders to load.
    private val _openOrdersLoaded = MutableStateFlow(tableMode == null)
    /**
     * Starting at true outside table mode means firstOpenOrdersReadInFlight is always false in the
     * retail flow. In table mode it can only become true before the first load completes.
     */
    val openOrdersLoaded: StateFlow<Boolean> = _openOrdersLoaded.asStateFlow()

    // True only while the first read of open orders is still in flight.
    val firstOpenOrdersReadInFlight: StateFlow<Boolean> = combine(
        _openOrdersLoaded,
        _isLoadingOpenOrders
    ) { loaded, loading -> !loaded && loading }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Property initializers and this block run in source order. Every flow declared above is
     * already set when these calls run, but isRegisteringDeposit, declared below, is not yet
     * assigned while this block executes. Code reached synchronously from here must not read it.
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

    /** Guard against double-submit of deposit registration. */
    private val isRegisteringDeposit = java.util.concurrent.atomic.AtomicBoolean(false)
}

// Result of invoice creation
data class InvoiceResult(
    val cartItems: List<CartItem>,
    val receiptItems: List<ReceiptItem>,
    val totalAmount: BigDecimal,
    val vatAmount: BigDecimal,
    val paymentMethodLabel: String,
    val changeAmount: BigDecimal = BigDecimal.ZERO,
    /** Regulation text; null = no regulation text to show. */
    val regulationText: String? = null,
    val regulationTextLog: String? = null,
)

/**
 * Empty is a separate state from Error, so a screen with nothing to show is not reported as a
 * failure.
 */
sealed class InvoiceUiState {
    data object Loading : InvoiceUiState()
    data object Success : InvoiceUiState()
    data object Empty : InvoiceUiState()
    data class Error(val message: String) : InvoiceUiState()
}

// Display-only payment row.
data class PaymentItem(
    val code: String,
    val displayName: String,
    val amount: BigDecimal,
)
