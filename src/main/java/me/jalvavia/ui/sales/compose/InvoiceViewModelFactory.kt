package me.jalvavia.ui.sales.compose

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.table.TableModeContext
import me.jalvavia.data.repository.ArticleNoteRepository
import me.jalvavia.data.repository.CartRepository

/**
 * Factory for `InvoiceViewModel` – wires every dependency from the
 * app-singleton container.
 *
 * [tableMode] is the table context the screen was opened with, or null for
 * regular POS billing.
 */
class InvoiceViewModelFactory(
    private val app: JalvaViaApplication,
    private val tableMode: TableModeContext? = null
) : ViewModelProvider.Factory {

    /**
     * The unchecked cast holds because the require above admits only InvoiceViewModel or one of
     * its supertypes.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other requested class fails here with IllegalArgumentException instead of a
        // ClassCastException later.
        require(modelClass.isAssignableFrom(InvoiceViewModel::class.java)) {
            "InvoiceViewModelFactory cannot create $modelClass"
        }
        // Only a table-service session gets the tables event bus; a regular
        // POS session passes null here.
        val tablesEventBus = if (tableMode != null) app.tablesEventBus else null
        // CartRepository and ArticleNoteRepository are built new on every create call. Every other
        // dependency is the shared instance taken from the application.
        return InvoiceViewModel(
            application = app,
            sessionManager = app.sessionManager,
            settingsManager = app.settingsManager,
            terminalConfigStore = app.terminalConfigStore,
            offlineDataStore = app.offlineDataStore,
            invoiceService = app.apiClient.invoiceService,
            cartRepository = CartRepository(app.applicationContext),
            invoiceRequestBuilder = app.invoiceRequestBuilder,
            receiptSynthesizer = app.receiptSynthesizer,
            salesCatalogService = app.salesCatalogService,
            cashDepositCheckService = app.cashDepositCheckService,
            customerSearchService = app.customerSearchService,
            invoiceSubmissionService = app.invoiceSubmissionService,
            certificateExpiryService = app.certificateExpiryService,
            companyTaxStatusService = app.companyTaxStatusService,
            articleNoteRepository = ArticleNoteRepository(
                app.apiClient.articlesService,
                app.offlineDataStore
            ),
            tableMode = tableMode,
            tablesEventBus = tablesEventBus
        ) as T
    }
}
