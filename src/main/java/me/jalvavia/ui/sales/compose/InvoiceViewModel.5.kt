package me.jalvavia.ui.sales.compose

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.math.BigDecimal
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import me.jalvavia.data.local.offline.OfflineDataStore
import me.jalvavia.data.model.PriceList
import me.jalvavia.data.model.Product
import me.jalvavia.data.model.article.Category
import me.jalvavia.data.remote.InvoiceService
import me.jalvavia.data.sales.carriesCategories
import me.jalvavia.data.sales.parseScaleLabel
import me.jalvavia.data.sales.productsInCategory
import me.jalvavia.data.sync.CompanyTaxStatusService

class InvoiceViewModel(application: Application) : AndroidViewModel(application) {

    private var categoryFilterIsLocal = false
    private var searchSpansAllCategories = false
    private var serverSearchJob: Job? = null
    internal val offlineDataStore = OfflineDataStore.getInstance(application)
    internal val invoiceService: InvoiceService
    private val companyTaxStatusService: CompanyTaxStatusService

    private val _selectedCategory = MutableStateFlow<Category?>(null)
    private val _selectedPriceList = MutableStateFlow<PriceList?>(null)
    private val _allProducts = MutableStateFlow<List<Product>>(emptyList())
    internal val _filteredProducts = MutableStateFlow<List<Product>>(emptyList())
    private val _searchQuery = MutableStateFlow("")
    private val _barcodeScanFeedback = MutableStateFlow<BarcodeScanFeedback?>(null)

    /**
     * The product's VAT rate: its own VAT group's percentage when present, else the
     * percentage of the cached VAT group with the product's VAT group id.
     */
    fun productVatRate(product: Product): BigDecimal? =
        product.vatGroup?.percentage?.toBigDecimalOrNull()
            ?: offlineDataStore.vatGroups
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
                    pricelistId = priceList.id,
                    visibility = null,
                    includeRelations = "vatGroup,measureUnit,categories",
                    page = 1,
                    per_page = 50,
                    search = query,
                    business_unit = null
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
                _filteredProducts.value = current + newOnes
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
                success = false
            )
            !addToCart(product) -> _barcodeScanFeedback.value = BarcodeScanFeedback(
                message = "Naplata u toku — sačekajte",
                success = false
            )
            else -> _barcodeScanFeedback.value = BarcodeScanFeedback(
                message = "${product.name} dodato",
                success = true
            )
        }
    }
}
