package me.jalvavia.data.sync

import java.io.IOException
import java.math.BigDecimal
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.jalvavia.data.local.TerminalConfigStore
import me.jalvavia.data.local.offline.OfflineDataStore
import me.jalvavia.data.model.MeasureUnit
import me.jalvavia.data.model.PriceList
import me.jalvavia.data.model.Product
import me.jalvavia.data.model.article.Category
import me.jalvavia.data.model.article.CategoryType
import me.jalvavia.data.model.sync.SyncProduct
import me.jalvavia.data.model.sync.SyncVatGroup
import me.jalvavia.data.remote.ArticlesService
import me.jalvavia.data.remote.InvoiceService
import me.jalvavia.util.ApiErrorHelper
import me.jalvavia.util.NetworkErrorHandler
import me.jalvavia.util.log.FileLogger

/**
 * Loads and shapes the sales catalog (price lists, products, categories).
 *
 * Sources: the in-memory snapshot ([SalesCatalogMemory]), the hydrated offline
 * cache and the backend API. When offline mode is enabled and the cache is
 * hydrated, the cache has priority over the API.
 *
 * An incomplete product fetch never replaces the last complete product list
 * kept in memory (see [keepCompleteCopy]).
 *
 * All suspend functions switch to Dispatchers.IO internally.
 */
class SalesCatalogService internal constructor(
    private val invoiceService: InvoiceService,
    private val articlesService: ArticlesService,
    private val terminalConfigStore: TerminalConfigStore,
    private val offlineDataStore: OfflineDataStore,
    private val memory: SalesCatalogMemory = SalesCatalogMemory()
) {
    companion object {
        private const val TAG = "SalesCatalog"

        /** Products are fetched page by page; 1000/page × 50 pages covers a 50k-item
         *  catalog. A fetch that runs past the ceiling is marked incomplete (see [fetchProducts]). */
        private const val PRODUCTS_PAGE_SIZE = 1000
        private const val PRODUCTS_MAX_PAGES = 50
    }

    // ─── Result types ────────────────────────────────────────────────

    sealed class CatalogResult {
        data class Success(val snapshot: CatalogSnapshot) : CatalogResult()
        data class Error(val message: String, val isRetryable: Boolean) : CatalogResult()
    }

    sealed class ProductsResult {
        data class Success(val products: List<Product>) : ProductsResult()
        data class Error(val message: String, val isRetryable: Boolean) : ProductsResult()
    }

    data class CatalogSnapshot(
        val priceLists: List<PriceList>,
        val defaultPriceList: PriceList?,
        val products: List<Product>,
        val categories: List<Category>,
        /** Where this snapshot came from. */
        val source: Source
    ) {
        /** Equal content, ignoring [source]. */
        fun sameContentAs(other: CatalogSnapshot): Boolean =
            priceLists == other.priceLists &&
                defaultPriceList == other.defaultPriceList &&
                products == other.products &&
                categories == other.categories
    }

    enum class Source(val label: String) {
        OFFLINE_CACHE("hydrated offline cache"),
        MEMORY("in-memory catalog"),
        API("backend")
    }

    /** Internal outcome of a product fetch — exposes whether all pages were loaded. */
    private data class FetchedProducts(val products: List<Product>, val complete: Boolean)

    // ─── Memory ──────────────────────────────────────────────────────

    /**
     * Snapshot from the in-memory catalog for this scope, or null when the
     * catalog isn't available. If offline cache is hydrated, cache has priority.
     */
    fun cachedSnapshot(scope: String?, seedPriceListId: Int?): CatalogSnapshot? =
        memory.snapshot(scope, seedPriceListId)?.let {
            /**
             * The memory snapshot is hidden while the offline cache has priority, so callers load
             * from the cache instead.
             */
            if (prefersOfflineCache()) {
                null
            } else {
                CatalogSnapshot(it.priceLists, it.defaultPriceList, it.products, it.categories, Source.MEMORY)
            }
        }

    /** In-memory products for a price list, or null when absent or the offline cache has priority. */
    fun cachedProducts(scope: String?, priceListId: Int): List<Product>? =
        memory.products(scope, priceListId)?.takeIf { !prefersOfflineCache() }

    // ─── Loading ─────────────────────────────────────────────────────

    /**
     * Full catalog load: price lists → products of [seedPriceListId]
     * (fallback default → first) → categories.
     *
     * With offline mode enabled and a hydrated cache, the whole catalog comes
     * from the cache. If the API fails in that mode, the cache is used as fallback.
     */
    suspend fun loadInitial(
        seedPriceListId: Int? = null,
        scope: String? = null
    ): CatalogResult = withContext(Dispatchers.IO) {
        if (prefersOfflineCache()) {
            FileLogger.i(TAG, "loadInitial — using offline cache (priority over API)")
            return@withContext CatalogResult.Success(loadFromCache(seedPriceListId))
        }

        try {
            val priceLists = fetchPriceLists()
            val defaultPl = priceLists.firstOrNull { it.isDefault } ?: priceLists.firstOrNull()
            // An unknown seed id falls back to the default list. The default is the one flagged
            // isDefault, otherwise the first list.
            val targetPl = seedPriceListId?.let { id -> priceLists.firstOrNull { it.id == id } ?: defaultPl }
                ?: defaultPl

            // With no price lists at all, products are an empty list treated as complete, and
            // nothing is stored in memory.
            val fetched = targetPl?.let { fetchProducts(it.id, categoryId = null) }
                ?: FetchedProducts(emptyList(), complete = true)
            val products = targetPl?.let { keepCompleteCopy(scope, it.id, fetched) } ?: fetched.products

            // A category failure falls back to the in-memory copy and must not fail the whole load.
            val categories = try {
                fetchCategories()
            } catch (e: Exception) {
                ApiErrorHelper.reportSilentFailure(e, "SalesCatalog.loadInitial.categories")
                null
            } ?: memory.categories(scope).orEmpty()

            // An incomplete product list is returned to the caller but never stored. Categories
            // stored here may be the earlier memory copy.
            if (targetPl != null && fetched.complete) {
                memory.rememberCatalog(scope, priceLists, defaultPl, categories, targetPl.id, products)
            }
            FileLogger.i(TAG, "loadInitial — API: ${priceLists.size} price lists, ${products.size} products, ${categories.size} categories")
            CatalogResult.Success(
                CatalogSnapshot(priceLists, defaultPl, products, categories, Source.API)
            )
        } catch (e: Exception) {
            // In offline mode a failed API load falls back to the hydrated cache.
            if (terminalConfigStore.isOfflineModeEnabled && offlineDataStore.isHydrated()) {
                FileLogger.w(TAG, "loadInitial — API failed, falling back to cache: ${e.message}")
                CatalogResult.Success(loadFromCache(seedPriceListId))
            } else {
                ApiErrorHelper.reportException(e, "SalesCatalog.loadInitial")
                val parsed = NetworkErrorHandler.parseException(e)
                CatalogResult.Error(parsed.userMessage, parsed.isRetryable)
            }
        }
    }

    /** Fetch (or serve cached) products for one price list, optionally by category. */
    suspend fun loadProducts(
        priceListId: Int,
        categoryId: Int? = null,
        scope: String? = null
    ): ProductsResult = withContext(Dispatchers.IO) {
        // Only unfiltered requests use the cache, and category filters always go to the API. An
        // empty cached slice also falls through to the API.
        if (categoryId == null && prefersOfflineCache()) {
            // Cached product slices are keyed by the price list id as a string.
            val cached = mapCachedProducts(offlineDataStore.getPriceListProducts()[priceListId.toString()])
            if (cached.isNotEmpty()) {
                FileLogger.i(TAG, "loadProducts — cache: priceList=$priceListId, ${cached.size} products")
                return@withContext ProductsResult.Success(cached)
            }
            FileLogger.w(TAG, "loadProducts — no cached slice for priceList=$priceListId, trying API")
        }
        try {
            val fetched = fetchProducts(priceListId, categoryId)
            // Filtered results bypass keepCompleteCopy because memory holds unfiltered lists.
            // Substituting one would show products from other categories.
            val products = if (categoryId == null) keepCompleteCopy(scope, priceListId, fetched) else fetched.products
            // Only a complete, unfiltered fetch may become the cached snapshot.
            if (categoryId == null && fetched.complete && !prefersOfflineCache()) {
                memory.rememberProducts(scope, priceListId, products)
            }
            ProductsResult.Success(products)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiErrorHelper.reportException(e, "SalesCatalog.loadProducts")
            val parsed = NetworkErrorHandler.parseException(e)
            ProductsResult.Error(parsed.userMessage, parsed.isRetryable)
        }
    }

    /** A fresh category list, or null when it can't be loaded. */
    suspend fun loadCategories(): List<Category>? = withContext(Dispatchers.IO) {
        try {
            fetchCategories()
        } catch (e: Exception) {
            ApiErrorHelper.reportSilentFailure(e, "SalesCatalog.loadCategories")
            null
        }
    }

    /**
     * Zero-rate VAT groups that have a code, fetched from the backend (not cached).
     * Returns null when the request fails.
     */
    suspend fun loadExemptVatGroups(): List<SyncVatGroup>? = withContext(Dispatchers.IO) {
        try {
            val response = articlesService.getVatGroups().execute()
            // A missing body is a failure (null), which is kept distinct from an empty list of
            // groups.
            if (!response.isSuccessful || response.body()?.data == null) {
                null
            } else {
                response.body()?.data.orEmpty()
                    .filter { group ->
                        val percentage = group.percentage.toBigDecimalOrNull() ?: BigDecimal.ZERO
                        // compareTo is used because BigDecimal.equals also compares scale, so
                        // "0.00" would not equal ZERO. An unparseable percentage counts as zero,
                        // so such a group is included when it has a code.
                        percentage.compareTo(BigDecimal.ZERO) == 0 &&
                            !group.code.isNullOrBlank()
                    }
                    .mapNotNull { group ->
                        // Groups without a numeric id are skipped.
                        group.id.toIntOrNull()?.let { id ->
                            SyncVatGroup(
                                id = id,
                                name = group.name,
                                percentage = group.percentage,
                                code = group.code,
                                reportingCode = group.description
                            )
                        }
                    }
            }
        } catch (e: Exception) {
            ApiErrorHelper.reportSilentFailure(e, "SalesCatalog.loadExemptVatGroups")
            null
        }
    }

    // ─── Internals ───────────────────────────────────────────────────

    private fun prefersOfflineCache(): Boolean =
        terminalConfigStore.isOfflineModeEnabled && offlineDataStore.isHydrated()

    /**
     * An incomplete fetch must not shrink/replace the last complete data:
     * returns the cached copy instead (logged), or the fetched partial list
     * only when nothing complete is known yet.
     */
    private fun keepCompleteCopy(
        scope: String?,
        priceListId: Int,
        fetched: FetchedProducts
    ): List<Product> {
        if (fetched.complete) return fetched.products
        // This class stores product lists in memory only after a complete fetch, so a hit here is
        // the last complete list.
        val cached = memory.products(scope, priceListId)
            ?: return fetched.products // nothing complete known — show what we have
        FileLogger.w(
            TAG,
            "fetchProducts: partial refresh for priceList=$priceListId " +
                "(${fetched.products.size}) — keeping cached copy (${cached.size})"
        )
        return cached
    }

    @Throws(IOException::class)
    private fun fetchPriceLists(): List<PriceList> {
        // This is one request with no paging, so only what that single response contains is
        // loaded.
        val response = invoiceService.getPriceLists(100, true).execute()
        if (!response.isSuccessful || response.body() == null) {
            throw RuntimeException(
                ApiErrorHelper.reportHttpError(response, "SalesCatalog.fetchPriceLists", "Greška pri učitavanju cjenovnika")
            )
        }
        // A missing inner list is treated as no price lists rather than as an error.
        return response.body()!!.data.data ?: emptyList()
    }

    /**
     * Pages through a price list's products, skipping rental articles. Paging stops
     * on a short page or once the reported total has been loaded.
     *
     * - Page 1 failure → RuntimeException (product errors are never swallowed).
     * - Later failure → returns the pages loaded so far with complete=false so the
     *   caller can prefer its cached copy (see [keepCompleteCopy]).
     * - [PRODUCTS_MAX_PAGES] is a safety ceiling; running past it marks the fetch
     *   incomplete so a truncated list is never adopted as the full catalog.
     */
    private fun fetchProducts(priceListId: Int, categoryId: Int?): FetchedProducts {
        val all = mutableListOf<Product>()
        var loaded = 0
        var page = 1
        var pageComplete = true // false only when we exit early on a later-page failure

        while (page <= PRODUCTS_MAX_PAGES) {
            val response = invoiceService.getPriceListProducts(
                priceListId, null,
                "vatGroup,measureUnit,categories",
                page, PRODUCTS_PAGE_SIZE, null, categoryId
            ).execute()

            if (!response.isSuccessful || response.body() == null) {
                // A first-page failure leaves nothing usable, so it throws. loadInitial and
                // loadProducts turn this into an error result or a cache fallback.
                if (page == 1) {
                    throw RuntimeException(
                        ApiErrorHelper.reportHttpError(response, "SalesCatalog.fetchProducts", "Greška pri učitavanju artikala")
                    )
                }
                FileLogger.w(TAG, "fetchProducts: page $page failed (${response.code()}) — returning ${all.size} loaded so far")
                // The pages loaded so far are kept. The caller decides whether to replace them
                // with a complete copy.
                pageComplete = false
                break
            }
            val envelope = response.body()!!.data
            val pageItems = envelope.data ?: emptyList()
            all += pageItems.filterNot { it.isRentalArticle }
            // This counts every item on the page, rentals included, so the comparison with the
            // server total is not skewed by the rental filter.
            loaded += pageItems.size
            val total = envelope.pagination?.total
            // `&&` binds tighter than `||`. With a total of 2,000, page 2 brings loaded to 2,000
            // and stops without requesting an empty page 3. With a total of 2,500, the short third
            // page of 500 stops it. When no total is reported, only a short page ends paging.
            if (pageItems.size < PRODUCTS_PAGE_SIZE || total != null && loaded >= total) break
            page++
        }

        if (page >= PRODUCTS_MAX_PAGES) {
            FileLogger.w(TAG, "fetchProducts: hit page ceiling ($PRODUCTS_MAX_PAGES) — list may be truncated at ${all.size}")
        }
        // The page counter passes the ceiling only when the 50th page was full and no break
        // happened, meaning 50 × 1000 = 50,000 items were read without reaching a short page or
        // the reported total. That case is always marked incomplete.
        val complete = if (page > PRODUCTS_MAX_PAGES) false else pageComplete
        return FetchedProducts(all, complete)
    }

    /** Returns null on HTTP failure so the caller can keep its own fallback. */
    @Throws(IOException::class)
    private fun fetchCategories(): List<Category>? {
        val response = articlesService.getCategories(perPage = 100).execute()
        // Null means the request failed and the caller should use its own fallback. An empty list
        // means the backend returned no categories.
        if (!response.isSuccessful || response.body()?.data == null) return null
        return response.body()?.data?.data ?: emptyList()
    }

    /** Hydrated-cache product slice → UI model */
    private fun mapCachedProducts(entities: List<SyncProduct>?): List<Product> {
        if (entities.isNullOrEmpty()) return emptyList()
        // A product whose unit id is not in the cache gets a null measureUnit.
        val unitsById = offlineDataStore.getMeasureUnits().associateBy { it.id }
        return entities
            .filterNot { it.isRentalArticle }
            .map { p ->
                val unit = unitsById[p.measureUnitId]
                Product(
                    id = p.id,
                    name = p.name,
                    type = p.type ?: "GOOD",
                    sku = p.sku,
                    barcode = p.barcode,
                    price = String.format(Locale.US, "%.2f", p.price),
                    vatGroupId = p.vatGroupId,
                    vatGroup = null,
                    measureUnitId = p.measureUnitId,
                    measureUnit = unit?.let { MeasureUnit(it.id, it.name, null, it.code) },
                    categories = p.categories,
                    displayOrder = p.displayOrder
                )
            }
    }

    /** Offline mode: full catalog from the hydrated cache */
    private suspend fun loadFromCache(targetPriceListId: Int? = null): CatalogSnapshot {
        val cachedPriceLists = offlineDataStore.getPriceLists()
        val priceListProductsMap = offlineDataStore.getPriceListProducts()
        val cachedCategories = offlineDataStore.getCategories()

        val priceLists = cachedPriceLists.map { pl ->
            PriceList(
                id = pl.id, name = pl.name, description = null,
                isDefault = pl.isDefault ?: false,
                returnToDefaultPriceListAfterSale = pl.returnToDefaultPriceListAfterSale
            )
        }
        val defaultPriceList = priceLists.firstOrNull { it.isDefault } ?: priceLists.firstOrNull()
        val targetPriceList = targetPriceListId?.let { id ->
            priceLists.firstOrNull { it.id == id } ?: defaultPriceList
        } ?: defaultPriceList

        val products = mapCachedProducts(targetPriceList?.let { priceListProductsMap[it.id.toString()] })
        val categories = cachedCategories.map { c ->
            Category(
                id = c.id, name = c.name,
                type = when (c.type?.uppercase()) {
                    "DRINKS" -> CategoryType.DRINKS
                    "FOOD" -> CategoryType.FOOD
                    else -> CategoryType.OTHER
                },
                displayOrder = c.displayOrder, icon = c.icon, autoIcon = c.autoIcon
            )
        }

        FileLogger.i(TAG, "loadFromCache: ${priceLists.size} price lists, ${products.size} products, ${categories.size} categories")
        return CatalogSnapshot(priceLists, defaultPriceList, products, categories, Source.OFFLINE_CACHE)
    }
}
