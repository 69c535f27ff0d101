package me.jalvavia.ui.sales.compose

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.util.Comparator
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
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
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.sync.SyncVatGroup
import me.jalvavia.data.model.table.TableModeContext
import me.jalvavia.data.remote.InvoiceService
import me.jalvavia.data.repository.ArticleNoteRepository
import me.jalvavia.data.repository.CartRepository
import me.jalvavia.data.sales.InvoiceRequestBuilder
import me.jalvavia.data.sales.Receipt
import me.jalvavia.data.sales.ReceiptSynthesizer
import me.jalvavia.data.sales.ScanStopMessage
import me.jalvavia.data.sync.CashDepositCheckService
import me.jalvavia.data.sync.CertificateExpiryService
import me.jalvavia.data.sync.CompanyTaxStatusService
import me.jalvavia.data.sync.CustomerSearchService
import me.jalvavia.data.sync.InvoiceSubmissionService
import me.jalvavia.data.sync.SalesCatalogService
import me.jalvavia.data.sync.ShutoffCard
import me.jalvavia.data.sync.TablesEventBus

/**
 * tableMode and tablesEventBus default to null, so this view model can be created without any
 * table context.
 */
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
    private val tableMode: TableModeContext? = null,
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
    private val _uiState = MutableStateFlow(InvoiceUiState())
    val uiState: StateFlow<InvoiceUiState> = _uiState

    private val _cart = MutableStateFlow<List<CartItem>>(emptyList())
    val cart: StateFlow<List<CartItem>> = _cart

    private val _restoredCartAt = MutableStateFlow<String?>(null)
    val restoredCartAt: StateFlow<String?> = _restoredCartAt

    private var cartRestorePending = false

    private var emptiedCart: EmptiedCart? = null
    private var emptiedCartSeq = 0L

    private val _emptiedCartNotice = MutableStateFlow<EmptiedCartNotice?>(null)
    val emptiedCartNotice: StateFlow<EmptiedCartNotice?> = _emptiedCartNotice

    private val _pendingNewSegment = MutableStateFlow(false)
    val pendingNewSegment: StateFlow<Boolean> = _pendingNewSegment
    val segmentsEnabled: StateFlow<Boolean> = settingsManager.segmentsEnabled

    private val _globalDiscountPercent = MutableStateFlow(0.0)
    val globalDiscountPercent: StateFlow<Double> = _globalDiscountPercent

    private val _isCartExpanded = MutableStateFlow(false)
    val isCartExpanded: StateFlow<Boolean> = _isCartExpanded

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery

    private var lastSubmittedCartSignature: String? = null

    /**
     * These hold the choices of a payment in progress. They are plain vars, not flows, so changing
     * them never emits to the UI, and anything the screen must show has to be copied into a
     * StateFlow.
     */
    private var pendingPaymentItems: List<InvoiceRequest.PaymentItem>? = null
    private var lastSubmittedPaymentItems: List<InvoiceRequest.PaymentItem>? = null
    private var unknownOutcomeReplayItems: List<InvoiceRequest.PaymentItem>? = null
    private var pendingInvoiceType: InvoiceType? = null
    private var pendingPaymentDetails: PaymentDetailsData? = null
    private var pendingCustomer: Contact? = null
    private var pendingNote: String? = null
    private var pendingTransactionDate: LocalDate? = null
    private var pendingPaymentDate: LocalDate? = null
    private var pendingTaxPeriod: YearMonth? = null

    private var unansweredSale: UnansweredSale? = null

    private var unansweredLookupJob: Job? = null

    private var lastSubmissionStartedAt: LocalTime? = null

    private var changeModalConfirmed = false

    private val _selectedInvoiceType = MutableStateFlow(InvoiceType.NORMAL)
    val selectedInvoiceType: StateFlow<InvoiceType> = _selectedInvoiceType

    private val _selectedPaymentMethod = MutableStateFlow(PaymentMethod.CASH)
    val selectedPaymentMethod: StateFlow<PaymentMethod> = _selectedPaymentMethod

    private val _selectedCustomer = MutableStateFlow<Contact?>(null)
    val selectedCustomer: StateFlow<Contact?> = _selectedCustomer

    private val _customers = MutableStateFlow<List<Contact>>(emptyList())
    val customers: StateFlow<List<Contact>> = _customers

    /**
     * Starts as null, which stays distinguishable from an empty list of groups.
     */
    private val _zeroVatGroups = MutableStateFlow<List<SyncVatGroup>?>(null)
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

    private val _categories = MutableStateFlow<List<Category>>(emptyList())
    val categories: StateFlow<List<Category>> = _categories
    /**
     * compareBy uses the natural order of name, so for String names the order is by UTF-16 code,
     * not by locale. Uppercase sorts before lowercase ("Zeta" before "apple"), and letters such as
     * "Č" sort after "Z".
     */
    private val categoryDisplayOrder: Comparator<Category> = compareBy { it.name }

    private val _selectedCategory = MutableStateFlow<Category?>(null)
    val selectedCategory: StateFlow<Category?> = _selectedCategory
    private val _selectedPriceList = MutableStateFlow<PriceList?>(null)
    val selectedPriceList: StateFlow<PriceList?> = _selectedPriceList

    // Filtered products for search
    private val _filteredProducts = MutableStateFlow<List<Product>>(emptyList())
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
    private val scaleLabelLookup by lazy { DefaultScaleLabelLookup() }

    // Payment dialogs
    private val _showPaymentMethodDialog = MutableStateFlow(false)
    val showPaymentMethodDialog: StateFlow<Boolean> = _showPaymentMethodDialog
    private val _showPaymentDetailsDialog = MutableStateFlow(false)
    val showPaymentDetailsDialog: StateFlow<Boolean> = _showPaymentDetailsDialog
    private val _showCustomerSelectionDialog = MutableStateFlow(false)
    val showCustomerSelectionDialog: StateFlow<Boolean> = _showCustomerSelectionDialog

    private val _allowDeferDeposit = MutableStateFlow(false)
    val allowDeferDeposit: StateFlow<Boolean> = _allowDeferDeposit

    private val _isCheckingDepositOnLoad = MutableStateFlow(false)
    val isCheckingDepositOnLoad: StateFlow<Boolean> = _isCheckingDepositOnLoad

    private val _isCheckingDepositBeforeInvoice = MutableStateFlow(false)
    val isCheckingDepositBeforeInvoice: StateFlow<Boolean> = _isCheckingDepositBeforeInvoice

    // Cash Deposit
    private val _showCashDepositDialog = MutableStateFlow(false)
    val showCashDepositDialog: StateFlow<Boolean> = _showCashDepositDialog
    private val _showChangeModal = MutableStateFlow<BigDecimal?>(null)
    val showChangeModal: StateFlow<BigDecimal?> = _showChangeModal
    /**
     * An AtomicBoolean lets the flag be tested and set in one step even when touched from more
     * than one thread.
     */
    private val isRegisteringDeposit = AtomicBoolean(false)

    // Loading state
    private val _isSubmitting = MutableStateFlow(false)
    val isSubmitting: StateFlow<Boolean> = _isSubmitting

    private val unknownOutcomeGuard = UnknownOutcomeGuard()

    private val _unknownOutcomePrompt = MutableStateFlow<UnknownOutcomePrompt?>(null)
    val unknownOutcomePrompt: StateFlow<UnknownOutcomePrompt?> = _unknownOutcomePrompt
    private val _invoiceSuccess = MutableStateFlow<Receipt?>(null)
    val invoiceSuccess: StateFlow<Receipt?> = _invoiceSuccess
    private val _tableOpDone = MutableStateFlow(false)
    val tableOpDone: StateFlow<Boolean> = _tableOpDone

    // Time the cart was last brought back by undo; see UNDO_PAY_GUARD_MS
    @Volatile
    private var cartBackByUndoAt: Long = 0L

    private val _invoiceLineItems = MutableStateFlow<List<InvoiceRequest.LineItem>>(emptyList())
    val invoiceLineItems: StateFlow<List<InvoiceRequest.LineItem>> = _invoiceLineItems
    private val _invoiceCustomer = MutableStateFlow<Contact?>(null)
    val invoiceCustomer: StateFlow<Contact?> = _invoiceCustomer
    private val _invoiceNote = MutableStateFlow("")
    val invoiceNote: StateFlow<String> = _invoiceNote
    private val _invoicePaymentItems = MutableStateFlow<List<InvoiceRequest.PaymentItem>>(emptyList())
    val invoicePaymentItems: StateFlow<List<InvoiceRequest.PaymentItem>> = _invoicePaymentItems
    private val _pendingSplitPaymentItems = MutableStateFlow<List<InvoiceRequest.PaymentItem>?>(null)

    private val _certificateExpiry = MutableStateFlow<CertificateExpiryState?>(null)
    val certificateExpiry: StateFlow<CertificateExpiryState?> = _certificateExpiry

    private val _shutoffCard = MutableStateFlow<ShutoffCard?>(null)
    val shutoffCard: StateFlow<ShutoffCard?> = _shutoffCard

    private val _openOrders = MutableStateFlow<List<InvoiceListResponse>>(emptyList())
    // IKOF -> time it was consumed; see CONSUMED_HIDE_WINDOW_MS
    private val recentlyConsumedIkofs = MutableStateFlow<Map<String, Long>>(emptyMap())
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

}
