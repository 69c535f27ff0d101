package me.jalvavia.ui.sales.compose

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import me.jalvavia.data.local.SessionManager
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
import me.jalvavia.data.model.sync.SyncArticleNote
import me.jalvavia.data.model.sync.SyncVatGroup
import me.jalvavia.data.model.table.TableModeContext
import me.jalvavia.data.repository.ArticleNoteRepository
import me.jalvavia.data.sales.Receipt
import me.jalvavia.data.sales.ScanStopMessage
import me.jalvavia.data.sync.CertificateExpiryService
import me.jalvavia.data.sync.ScaleLabelLookup
import me.jalvavia.data.sync.ShutoffCard
import me.jalvavia.util.log.FileLogger

/**
 * Drives the Compose invoice-creation screen.
 */
class InvoiceViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        val PAY_TOTAL_TOLERANCE: BigDecimal
    }

    private val sessionManager = SessionManager(application)
    private val offlineDataStore = OfflineDataStore(application)
    private val cashDepositCheckService = (application as AtlasApplication).container.cashDepositCheckService
    private val certificateExpiryService = (application as AtlasApplication).container.certificateExpiryService
    private val articleNoteRepository = (application as AtlasApplication).container.articleNoteRepository

    /** Open-table context, absent outside table mode. */
    val tableMode: TableModeContext?

    val uiState: StateFlow<InvoiceUiState> = MutableStateFlow(InvoiceUiState())

    val priceLists: StateFlow<List<PriceList>> = offlineDataStore.priceLists
    val categories: StateFlow<List<Category>> = offlineDataStore.categories
    /** Currently selected category, or null for All (no filter). */
    val selectedCategory: StateFlow<Category?> = offlineDataStore.filterCategory
    val selectedPriceList: StateFlow<PriceList?> = offlineDataStore.filterPriceList

    /**
     * Products rendered by the product grid: search results while a search is active, otherwise the
     * selected category's in-stock products, priced from the selected price list when one is set.
     */
    val filteredProducts: StateFlow<List<Product>> = run {
        // The in-stock filter applies to browsing only, after any price-list override. Search
        // results are shown as searchProducts returns them, including items with zero or negative
        // stock.
        val browsingFlow = offlineDataStore.filterCategory
            .flatMapLatest { cat ->
                offlineDataStore.getProductsBrowsingForCategory(cat)
            }
            .combine(offlineDataStore.filterPriceList) { browsing, priceList ->
                if (priceList != null) {
                    // The first price-list item with the same gsId wins. A product with no
                    // matching item keeps its own price. For example, a product at 2.50 with a
                    // list entry of 2.00 shows 2.00.
                    browsing.map { p ->
                        val override = priceList.items.firstOrNull { it.gsId == p.gsId }?.prijs
                        p.copy(price = override ?: p.price)
                    }
                } else browsing
            }
            .map { list -> list.filter { it.realStock > 0 } }

        // Each emitted query runs one searchProducts call in order. A new query does not cancel a
        // slower earlier one.
        val searchFlow = offlineDataStore.searchQuery.map { query ->
            offlineDataStore.searchProducts(query)
        }

        // Toggling search on or off cancels the flow of the other mode. Eagerly starts collecting
        // at construction, so the grid begins with an empty list until the first result arrives.
        offlineDataStore.isSearchActive.flatMapLatest { active ->
            if (active) searchFlow else browsingFlow
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    }

    val cart: StateFlow<List<CartItem>> = MutableStateFlow(emptyList())

    val restoredCartAt: StateFlow<String?> = MutableStateFlow(null)

    val emptiedCartNotice: StateFlow<EmptiedCartNotice?> = MutableStateFlow(null)
    val pendingNewSegment: StateFlow<Boolean> = MutableStateFlow(false)

    /**
     * Read once from the session when the view model is created.
     */
    val segmentsEnabled: StateFlow<Boolean> = MutableStateFlow(sessionManager.isSegmentsEnabled)
    val globalDiscountPercent: StateFlow<Double> = MutableStateFlow(0.0)
    val isCartExpanded: StateFlow<Boolean> = MutableStateFlow(false)
    val searchQuery: StateFlow<String> = offlineDataStore.searchQuery

    private val _barcodeScanFeedback = MutableStateFlow<BarcodeScanFeedback?>(null)
    val barcodeScanFeedback: StateFlow<BarcodeScanFeedback?> = _barcodeScanFeedback.asStateFlow()

    fun clearBarcodeScanFeedback() {
        _barcodeScanFeedback.value = null
    }

    private val _scanStop = MutableStateFlow<ScanStopMessage?>(null)
    val scanStop: StateFlow<ScanStopMessage?> = _scanStop.asStateFlow()

    fun dismissScanStop() {
        _scanStop.value = null
    }

    /**
     * Built on first use, so scale-label parsing does no setup until a lookup is needed.
     */
    private val scaleLabelLookup: ScaleLabelLookup by lazy { ScaleLabelLookup(offlineDataStore) }

    // Modal state: which sub-dialog is showing in the payment flow
    val showPaymentMethodDialog: StateFlow<Boolean> = MutableStateFlow(false)
    val showPaymentDetailsDialog: StateFlow<Boolean> = MutableStateFlow(false)

    val showCustomerSelectionDialog: StateFlow<Boolean> = MutableStateFlow(false)

    // Selected invoice details
    val selectedInvoiceType: StateFlow<InvoiceType> = MutableStateFlow(InvoiceType.STORE)
    val selectedPaymentMethod: StateFlow<PaymentMethod> = MutableStateFlow(PaymentMethod.CASH)
    val selectedCustomer: StateFlow<Contact?> = MutableStateFlow<Contact?>(null)

    val customers: StateFlow<List<Contact>> = MutableStateFlow<List<Contact>>(emptyList())

    /**
     * Computed once at construction, so a later change to the tax setting or VAT groups is not
     * reflected here.
     */
    val zeroVatGroups: StateFlow<List<SyncVatGroup>> = MutableStateFlow<List<SyncVatGroup>>(offlineExemptVatGroups())

    /** Locally stored zero-rate VAT groups that carry an exemption code; empty when tax is off. */
    private fun offlineExemptVatGroups(): List<SyncVatGroup> =
        if (!sessionManager.isTaxEnabled) {
            emptyList()
        } else {
            offlineDataStore.vatGroups.filter { group ->
                val percentage = group.percentage.toBigDecimalOrNull() ?: BigDecimal.ZERO
                percentage.compareTo(BigDecimal.ZERO) == 0 && !group.exemptionCode.isNullOrBlank()
            }
        }

    /**
     * Seeded synchronously from the cache so saved notes show before any refresh completes.
     */
    private val _savedNotes = MutableStateFlow<List<String>>(cachedSavedNotes())
    val savedNotes: StateFlow<List<String>> = _savedNotes.asStateFlow()

    /** Outcome of the last [saveNotePreset]: true saved, false not saved, null idle. */
    private val _notePresetSaveResult = MutableStateFlow<Boolean?>(null)
    val notePresetSaveResult: StateFlow<Boolean?> = _notePresetSaveResult.asStateFlow()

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

    val showCashDepositDialog: StateFlow<Boolean> = MutableStateFlow(false)
    val showChangeModal: StateFlow<BigDecimal?> = MutableStateFlow<BigDecimal?>(null)

    val allowDeferDeposit: StateFlow<Boolean> = MutableStateFlow(true)

    val isCheckingDepositOnLoad: StateFlow<Boolean> = MutableStateFlow(false)
    val isCheckingDepositBeforeInvoice: StateFlow<Boolean> = MutableStateFlow(false)

    val isSubmitting: StateFlow<Boolean> = MutableStateFlow(false)

    val unknownOutcomePrompt: StateFlow<UnknownOutcomePrompt> = MutableStateFlow(UnknownOutcomePrompt.NONE)

    val invoiceSuccess: StateFlow<Receipt?> = MutableStateFlow<Receipt?>(null)

    private val _tableOpDone = MutableStateFlow(false)
    val tableOpDone: StateFlow<Boolean> = _tableOpDone.asStateFlow()

    /**
     * Resetting to false keeps a finished table operation from being handled again when the flag
     * is observed anew.
     */
    fun consumeTableOpDone() {
        _tableOpDone.value = false
    }

    val invoiceLineItems: StateFlow<List<InvoiceRequest.LineItem>> = MutableStateFlow(emptyList())
    val invoiceCustomer: StateFlow<Contact?> = MutableStateFlow<Contact?>(null)
    val invoiceNote: StateFlow<String?> = MutableStateFlow<String?>(null)
    val invoicePaymentItems: StateFlow<List<InvoiceRequest.PaymentItem>> = MutableStateFlow(emptyList())

    val companyNote: String?
        get() = sessionManager.companyNote

    val certificateExpiry: StateFlow<CertificateExpiryState?> = MutableStateFlow<CertificateExpiryState?>(null)

    private val _shutoffCard = MutableStateFlow<ShutoffCard?>(null)
    val shutoffCard: StateFlow<ShutoffCard?> = _shutoffCard.asStateFlow()

    val openOrders: StateFlow<List<InvoiceListResponse>> = MutableStateFlow(emptyList())
    val isLoadingOpenOrders: StateFlow<Boolean> = MutableStateFlow(false)
    val openOrdersLoaded: StateFlow<Boolean> = MutableStateFlow(false)
    val firstOpenOrdersReadInFlight: StateFlow<Boolean> = MutableStateFlow(false)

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
}
