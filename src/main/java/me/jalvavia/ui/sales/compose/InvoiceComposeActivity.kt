package me.jalvavia.ui.sales.compose

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.InvoiceType
import me.jalvavia.data.model.PaymentMethod
import me.jalvavia.data.model.table.TableModeContext
import me.jalvavia.ui.auth.compose.theme.SavedLookTheme
import me.jalvavia.ui.common.BaseComposeActivity
import me.jalvavia.ui.common.CertificateBanner
import me.jalvavia.ui.common.NetworkStatusBanner
import me.jalvavia.ui.common.OfflineIndicator
import me.jalvavia.ui.common.OutboxSyncBanner
import me.jalvavia.util.CurrencyFormatter
import me.jalvavia.util.buyerIdProblem

/**
 * Prodaja: the sales screen. Opened from the main screen, from a table ("table_id", "table_label",
 * "section_id": table mode) and from a contact ("buyer_contact": that buyer is chosen).
 */
class InvoiceComposeActivity : BaseComposeActivity() {

    private val tableMode: TableModeContext? by lazy {
        val tableId = intent.getIntExtra("table_id", -1)
        if (tableId < 0) null
        else TableModeContext(
            tableId = tableId,
            tableLabel = intent.getStringExtra("table_label").orEmpty(),
            sectionId = intent.getIntExtra("section_id", -1).takeIf { it >= 0 },
        )
    }

    private val viewModel: InvoiceViewModel by viewModels {
        InvoiceViewModelFactory(application as JalvaViaApplication, tableMode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            @Suppress("DEPRECATION")
            (intent.getSerializableExtra("buyer_contact") as? Contact)?.let { viewModel.selectCustomer(it) }
        }
        setContent {
            SavedLookTheme {
                InvoiceScreen(
                    viewModel = viewModel,
                    onNavigateBack = { finish() },
                    onOpenInvoices = {
                        startActivity(android.content.Intent().setClassName(this, "me.jalvavia.ui.invoices.InvoicesComposeActivity"))
                    },
                )
            }
        }
    }
}

/** The sales screen: phone or tablet layout, and every dialog of the payment flow. */
@Composable
internal fun InvoiceScreen(
    viewModel: InvoiceViewModel,
    onNavigateBack: () -> Unit,
    onOpenInvoices: () -> Unit,
) {
    val app = JalvaViaApplication.instance
    val look = rememberSalesLook(app.settingsManager)
    val cart by viewModel.cart.collectAsState()
    val products by viewModel.filteredProducts.collectAsState()
    val categories by viewModel.categories.collectAsState()
    val selectedCategory by viewModel.selectedCategory.collectAsState()
    val searchQuery by viewModel.searchQuery.collectAsState()
    val isCartExpanded by viewModel.isCartExpanded.collectAsState()
    val globalDiscountPercent by viewModel.globalDiscountPercent.collectAsState()
    val isSubmitting by viewModel.isSubmitting.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    val selectedCustomer by viewModel.selectedCustomer.collectAsState()
    val restoredCartAt by viewModel.restoredCartAt.collectAsState()
    val zeroVatGroups by viewModel.zeroVatGroups.collectAsState()
    val openOrders by viewModel.openOrders.collectAsState()
    val openOrdersReadInFlight by viewModel.firstOpenOrdersReadInFlight.collectAsState()
    val pendingNewSegment by viewModel.pendingNewSegment.collectAsState()
    val segmentsEnabled by viewModel.segmentsEnabled.collectAsState()
    val certificateExpiry by viewModel.certificateExpiry.collectAsState()
    val showPaymentMethodDialog by viewModel.showPaymentMethodDialog.collectAsState()
    val showPaymentDetailsDialog by viewModel.showPaymentDetailsDialog.collectAsState()
    val showCustomerSelectionDialog by viewModel.showCustomerSelectionDialog.collectAsState()
    val customers by viewModel.customers.collectAsState()
    val selectedInvoiceType by viewModel.selectedInvoiceType.collectAsState()
    val selectedPaymentMethod by viewModel.selectedPaymentMethod.collectAsState()
    val showCashDepositDialog by viewModel.showCashDepositDialog.collectAsState()
    val allowDeferDeposit by viewModel.allowDeferDeposit.collectAsState()
    val shutoffCard by viewModel.shutoffCard.collectAsState()
    val showChangeModal by viewModel.showChangeModal.collectAsState()
    val unknownOutcomePrompt by viewModel.unknownOutcomePrompt.collectAsState()
    val invoiceSuccess by viewModel.invoiceSuccess.collectAsState()
    val tableOpDone by viewModel.tableOpDone.collectAsState()
    val savedNotes by viewModel.savedNotes.collectAsState()
    val priceLists by viewModel.priceLists.collectAsState()
    val selectedPriceList by viewModel.selectedPriceList.collectAsState()
    val tablet = rememberSalesLayoutTablet(app.settingsManager.tabletLayout.collectAsState(), receiptOpen = invoiceSuccess != null)
    val onLogout = rememberSalesLogout()
    GroupsModeSelection(look, categories, selectedCategory, viewModel)
    // A scanner's Enter (or the keyboard's search) in the search field rings the code as a scan.
    val onSearchSubmit: (String) -> Unit = { code ->
        if (code.isNotBlank()) {
            viewModel.searchProducts("")
            viewModel.scanBarcode(code.trim())
        }
    }
    var splitFor by remember { mutableStateOf<InvoiceType?>(null) }
    var detailItemId by remember { mutableStateOf<String?>(null) }
    var showGlobalDiscount by rememberSaveable { mutableStateOf(false) }
    var addingCustomer by remember { mutableStateOf(false) }
    val buyerEdit = rememberBuyerEditState()
    val snackbarHostState = remember { SnackbarHostState() }

    LaunchedEffect(tableOpDone) {
        if (tableOpDone) {
            viewModel.consumeTableOpDone()
            if (app.sessionManager.getAfterOrder() != "stay") onNavigateBack()
        }
    }

    val fiscalTotal = viewModel.calculateFiscalTotal()
    val onPay: (List<me.jalvavia.data.model.invoice.InvoiceRequest.PaymentItem>) -> Unit = { viewModel.createInvoice(it) }
    Scaffold { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (uiState is InvoiceUiState.Loading || uiState is InvoiceUiState.LoadingProducts || uiState is InvoiceUiState.CreatingInvoice) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            CertificateBanner(certificateExpiry)
            OfflineIndicator()
            NetworkStatusBanner(deferToOfflineIndicator = true)
            OutboxSyncBanner()
            if (tablet) {
                TabletSalesLayout(
                    look = look,
                    state = TabletSalesState(
                        companyName = app.sessionManager.getBusinessUnitName() ?: "Prodaja",
                        categories = categories,
                        selectedCategory = selectedCategory,
                        products = products,
                        cart = cart,
                        searchQuery = searchQuery,
                        subtotal = viewModel.calculateSubtotal(),
                        discount = viewModel.calculateTotalDiscount(),
                        total = fiscalTotal,
                        uiState = uiState,
                        priceLists = priceLists,
                        selectedPriceList = selectedPriceList,
                        certificateExpiry = certificateExpiry,
                        canLogout = look.showLogoutButton,
                        buyer = selectedCustomer,
                        buyerProblem = buyerIdProblem(selectedCustomer),
                        restoredCartAt = restoredCartAt,
                        isSubmitting = isSubmitting,
                        zeroVatGroups = zeroVatGroups.orEmpty(),
                        tableMode = viewModel.tableMode,
                        openOrders = openOrders,
                        openOrdersReadInFlight = openOrdersReadInFlight,
                        pendingNewSegment = pendingNewSegment,
                        segmentsEnabled = segmentsEnabled,
                    ),
                    actions = TabletSalesActions(
                        onSearchQueryChange = viewModel::searchProducts,
                        onCategorySelect = viewModel::selectCategory,
                        onProductClick = { viewModel.addToCart(it) },
                        onCartItemClick = { detailItemId = it.id },
                        onRemoveItem = viewModel::removeFromCart,
                        onGlobalDiscount = { showGlobalDiscount = true },
                        onPay = onPay,
                        onShowPaymentDialog = viewModel::showPaymentMethodDialog,
                        onBack = onNavigateBack,
                        onSearchSubmit = onSearchSubmit,
                        onPriceListSelect = viewModel::selectPriceList,
                        onSendOrder = viewModel::sendOrderForTable,
                        onNewSegment = viewModel::startNewSegment,
                        onClearBuyer = viewModel::clearSelectedCustomer,
                        onEditBuyer = { selectedCustomer?.let { buyerEdit.open(it, BuyerEditOrigin.STRIP) } },
                        onEmptyRestoredCart = viewModel::discardRestoredCart,
                        onLogout = onLogout,
                    ),
                )
            } else {
                val state = PhoneSalesState(
                    categories = categories,
                    selectedCategory = selectedCategory,
                    products = products,
                    cart = cart,
                    searchQuery = searchQuery,
                    isCartExpanded = isCartExpanded,
                    subtotal = viewModel.calculateSubtotal(),
                    total = viewModel.calculateTotal(),
                    fiscalTotal = fiscalTotal,
                    globalDiscountPercent = globalDiscountPercent,
                    isSubmitting = isSubmitting,
                    tableMode = viewModel.tableMode,
                    openOrders = openOrders,
                    openOrdersReadInFlight = openOrdersReadInFlight,
                    pendingNewSegment = pendingNewSegment,
                    segmentsEnabled = segmentsEnabled,
                    certificateExpiry = certificateExpiry,
                    canLogout = look.showLogoutButton,
                    buyer = selectedCustomer,
                    buyerProblem = buyerIdProblem(selectedCustomer),
                    restoredCartAt = restoredCartAt,
                    zeroVatGroups = zeroVatGroups.orEmpty(),
                )
                val actions = PhoneSalesActions(
                    onSearchQueryChange = viewModel::searchProducts,
                    onCategorySelect = viewModel::selectCategory,
                    onProductClick = { viewModel.addToCart(it) },
                    onToggleCart = viewModel::toggleCart,
                    onRemoveItem = viewModel::removeFromCart,
                    onCartItemClick = { detailItemId = it.id },
                    onGlobalDiscount = { showGlobalDiscount = true },
                    onPay = onPay,
                    onShowPaymentDialog = viewModel::showPaymentMethodDialog,
                    onSendOrder = viewModel::sendOrderForTable,
                    onNewSegment = viewModel::startNewSegment,
                    onClearBuyer = viewModel::clearSelectedCustomer,
                    onEditBuyer = { selectedCustomer?.let { buyerEdit.open(it, BuyerEditOrigin.STRIP) } },
                    onEmptyRestoredCart = viewModel::discardRestoredCart,
                    onBack = onNavigateBack,
                    onSearchSubmit = onSearchSubmit,
                    onLogout = onLogout,
                )
                PhoneSalesTopBar(look, state, actions)
                PhoneSalesBody(look, state, actions, Modifier.weight(1f))
            }
        }
        // At the top, clear of the pay buttons at the bottom of both layouts (a cashier scans and pays at once).
        SnackbarHost(snackbarHostState, Modifier.padding(padding).fillMaxWidth().wrapContentWidth())
    }
    // Over every layout of the screen: the free-space prompt (its scrim holds selling) and the clock-skew card.
    me.jalvavia.ui.common.LowStorageOverlay()
    me.jalvavia.ui.common.ClockSkewOverlay()
    EmptiedCartUndo(viewModel, snackbarHostState)
    ScanStopDialog(viewModel)
    BarcodeScanSnackbar(viewModel, snackbarHostState)

    (uiState as? InvoiceUiState.Error)?.let { error ->
        AlertDialog(
            onDismissRequest = viewModel::clearError,
            title = { Text(if (error.isInfo) "Obavještenje" else "Greška") },
            text = { Text(error.message) },
            confirmButton = { TextButton(onClick = viewModel::clearError) { Text("U redu") } },
            dismissButton = if (error.isRetryable) {
                { TextButton(onClick = viewModel::retryLastOperation) { Text("Pokušaj ponovo") } }
            } else null,
        )
    }
    cart.firstOrNull { it.id == detailItemId }?.let { item ->
        CartItemDetailModal(
            cartItem = item,
            onQuantityChange = { viewModel.updateCartItemQuantity(item, it.toDouble()) },
            onDiscountChange = { viewModel.applyItemDiscount(item, it) },
            onPriceChange = { viewModel.updateCartItemPrice(item, it) },
            onNoteChange = { viewModel.updateCartItemNote(item, it) },
            onVatGroupChange = { viewModel.setCartItemVatGroup(item, it) },
            onDelete = { viewModel.removeFromCart(item) },
            onDismiss = { detailItemId = null },
            zeroVatGroups = zeroVatGroups.orEmpty(),
            ownVatRateKnown = viewModel.productVatRate(item.product) != null,
            savedNotes = savedNotes,
            onSaveNotePreset = viewModel::saveNotePreset,
            uiScale = look.uiScale,
        )
    }
    if (showGlobalDiscount) {
        GlobalDiscountDialog(
            cartTotal = viewModel.calculateSubtotal(),
            currentDiscount = globalDiscountPercent.toBigDecimal(),
            hasItemDiscounts = cart.any { it.hasDiscount() },
            onConfirm = { viewModel.applyGlobalDiscount(it); showGlobalDiscount = false },
            onDismiss = { showGlobalDiscount = false },
            uiScale = look.uiScale,
        )
    }
    if (showPaymentMethodDialog) {
        PaymentMethodSelectionDialog(
            totalAmount = fiscalTotal,
            onConfirm = { type, method ->
                if (method == PaymentMethod.SPLIT) {
                    viewModel.hidePaymentDialogs()
                    splitFor = type
                } else {
                    viewModel.confirmPaymentMethod(type, method)
                }
            },
            onDismiss = viewModel::hidePaymentDialogs,
            uiScale = look.uiScale,
            buttonColors = look.buttonColors,
        )
    }
    splitFor?.let { type ->
        SplitPaymentDialog(
            totalAmount = fiscalTotal,
            selectedCustomer = selectedCustomer,
            onCustomerSelect = viewModel::showCustomerSelectionDialog,
            onCustomerClear = viewModel::clearSelectedCustomer,
            onBack = { splitFor = null; viewModel.showPaymentMethodDialog() },
            onDismiss = { splitFor = null },
            onConfirm = { items ->
                splitFor = null
                viewModel.setSplitPaymentItems(items)
                viewModel.confirmPaymentMethod(type, PaymentMethod.SPLIT)
            },
            uiScale = look.uiScale,
            buttonColors = look.buttonColors,
        )
    }
    val detailsType = selectedInvoiceType
    val detailsMethod = selectedPaymentMethod
    if (showPaymentDetailsDialog && detailsType != null && detailsMethod != null) {
        PaymentDetailsFormDialog(
            totalAmount = fiscalTotal,
            invoiceType = detailsType,
            paymentMethod = detailsMethod,
            onBack = { viewModel.hidePaymentDialogs(); viewModel.showPaymentMethodDialog() },
            onDismiss = viewModel::hidePaymentDialogs,
            onCustomerSelect = viewModel::showCustomerSelectionDialog,
            onConfirm = viewModel::createInvoiceWithDetails,
            selectedCustomer = selectedCustomer,
            uiScale = look.uiScale,
            buttonColors = look.buttonColors,
            onCustomerEdit = { selectedCustomer?.let { buyerEdit.open(it, BuyerEditOrigin.PAYMENT_DETAILS) } },
            buyerNotice = buyerEdit.paymentNotice,
        )
    }
    if (showCustomerSelectionDialog) {
        LaunchedEffect(Unit) { viewModel.loadCustomers() }
        CustomerSelectionDialog(
            customers = customers,
            onCustomerSelected = viewModel::selectCustomer,
            onAddNewCustomer = { addingCustomer = true },
            onBack = viewModel::hideCustomerSelectionDialog,
            onDismiss = viewModel::hideCustomerSelectionDialog,
            onSearch = { viewModel.loadCustomers(it) },
            uiScale = look.uiScale,
            canAddCustomer = app.sessionManager.hasScope("contacts:create"),
        )
    }
    if (addingCustomer) {
        AddCustomerFormDialog(onCustomerCreated = viewModel::selectCustomer, onDismiss = { addingCustomer = false })
    }
    BuyerEditHost(buyerEdit, snackbarHostState, onBuyerEdited = viewModel::selectCustomer)
    if (showCashDepositDialog) {
        CashDepositDialog(
            onConfirm = viewModel::registerCashDeposit,
            onDismiss = viewModel::hideCashDepositDialog,
            allowDefer = allowDeferDeposit,
            uiScale = look.uiScale,
            certificateExpiry = certificateExpiry,
            onCancelSale = viewModel::cancelSaleAtDepositGate,
            shutoff = shutoffCard,
        )
    }
    showChangeModal?.let { cashDue ->
        ChangeModal(
            cashDue = cashDue,
            onConfirm = viewModel::confirmChangeModal,
            onDismiss = viewModel::hideChangeModal,
            uiScale = look.uiScale,
        )
    }
    unknownOutcomePrompt?.let { prompt ->
        UnknownOutcomeDialog(
            prompt = prompt,
            onOpenInvoices = { viewModel.onUnknownOutcomeOpenInvoices(); onOpenInvoices() },
            onReissue = viewModel::onUnknownOutcomeReissue,
            onDismiss = viewModel::onUnknownOutcomeDismiss,
        )
    }
    invoiceSuccess?.let { receipt -> InvoiceSuccessDialog(receipt, onDone = viewModel::clearInvoiceSuccess) }
}
