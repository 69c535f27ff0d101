package me.jalvavia.ui.sales.compose

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Comparator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import me.jalvavia.data.local.PriceListSelectionStore
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.PriceList
import me.jalvavia.data.model.article.Category
import me.jalvavia.data.model.sync.SyncVatGroup
import me.jalvavia.data.sales.PriceListResolutionReason
import me.jalvavia.data.sales.StoredPriceListSelection
import me.jalvavia.data.sales.VatExemptionPricing
import me.jalvavia.data.sales.resolveSelectedPriceList
import me.jalvavia.data.sales.seedPriceListIdFor
import me.jalvavia.data.sync.SalesCatalogMemory
import me.jalvavia.data.sync.SalesCatalogService
import me.jalvavia.util.PosBusinessDay
import me.jalvavia.util.log.FileLogger

class InvoiceViewModel(application: Application) : AndroidViewModel(application) {
    val sessionManager = SessionManager(application)
    private val salesCatalogService = SalesCatalogService(application)
    private val priceListSelectionStore = PriceListSelectionStore(application)

    private val _uiState = MutableStateFlow<InvoiceUiState>(InvoiceUiState.LoadingProducts)

    private val _priceLists = MutableStateFlow<List<PriceList>>(emptyList())
    val priceLists: StateFlow<List<PriceList>> = _priceLists

    /**
     * Favorites come first because descending order puts true before false. Ties are broken by
     * name, ignoring case.
     */
    val categoryDisplayOrder: Comparator<Category> =
        compareByDescending<Category> { it.favorite }
            .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }

    private val _categories = MutableStateFlow<List<Category>>(emptyList())
    private val _selectedCategory = MutableStateFlow<Category?>(null)
    private val _selectedPriceList = MutableStateFlow<PriceList?>(null)
    private var defaultPriceList: PriceList? = null

    private val _cart = MutableStateFlow<List<CartItem>>(emptyList())

    private val _savedNotes = MutableStateFlow<List<String>>(emptyList())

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
                applyInitialResult(result, snap, storedSelection, seedPriceListId, businessDayKey)
            }
        }

        // When this runs on the main thread, the cached snapshot is applied before the launched
        // job can resume on Main with the fresh result.
        if (snap != null) {
            FileLogger.i("InvoiceViewModel", "[Catalog] shown from memory (${snap.products.size} products) — revalidating")
            applyCatalog(snap, storedSelection, seedPriceListId, businessDayKey, isRefresh = false)
        }
    }

    private fun applyCatalog(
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

    private fun catalogScopeKey(): String = SalesCatalogMemory.scopeKey(
        sessionManager.schemaName,
        sessionManager.terminalId,
        sessionManager.userId
    )

    private fun priceListScopeKey(): String =
        priceListSelectionStore.scopeKey(sessionManager.schemaName, sessionManager.terminalId)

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
            withContext(Dispatchers.Main) { applyLoadedCategories(loaded) }
        }
    }

    private var categoryFilterIsLocal = false
    private var loadProductsJob: Job? = null
    private var searchSpansAllCategories = false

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
                applyLoadedProducts(result, cachedList, categoryFilter, silent)
            }
        }
    }

    fun loadExemptVatGroups() {
        // Exemption groups are loaded only when tax is enabled.
        if (!sessionManager.isTaxEnabled) return
        viewModelScope.launch(Dispatchers.IO) {
            val loaded = salesCatalogService.loadExemptVatGroups() ?: return@launch
            withContext(Dispatchers.Main) {
                applyExemptVatGroups(loaded)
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
                unitPriceOverride = newPrice,
                vatGroupId = group?.id,
                exemptionCode = group?.exemptionCode
            )
            _cart.value = updatedCart
            persistCart()
        }
    }

}
