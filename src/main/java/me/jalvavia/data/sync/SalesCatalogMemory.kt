package me.jalvavia.data.sync

import me.jalvavia.data.model.PriceList
import me.jalvavia.data.model.Product
import me.jalvavia.data.model.article.Category

/**
 * In-memory cache for the sales catalog.
 *
 * The last stored snapshot stays in memory for as long as the process lives,
 * so repeated reads can be answered from it.
 *
 * The cache is keyed by schema + terminal + user; storing under a different
 * scope replaces the previous scope's data entirely, and reads under any other
 * scope get nothing.
 */
internal class SalesCatalogMemory {

    data class Snapshot(
        val priceLists: List<PriceList>,
        val defaultPriceList: PriceList?,
        val products: List<Product>,
        val categories: List<Category>,
    )

    /**
     * Null fields mean never stored for this scope, which reads treat as a miss; an empty list is
     * a stored, valid value.
     */
    private data class Entry(
        val scope: String,
        val priceLists: List<PriceList>? = null,
        val defaultPriceList: PriceList? = null,
        val categories: List<Category>? = null,
        val productsByList: Map<Int?, List<Product>> = emptyMap(),
    )

    private val lock = Any()
    private var entry: Entry? = null

    /**
     * A complete snapshot for bootstrap -- price lists, categories and the
     * products of the seed list -- or null when the memory holds no complete
     * picture of this seed list yet.
     */
    fun snapshot(scope: String?, seedPriceListId: Int?): Snapshot? {
        val slot = current(scope) ?: return null
        val lists = slot.priceLists ?: return null
        val categories = slot.categories ?: return null
        // An unknown or null seed id falls back to the default list; with no default either, there
        // is no snapshot.
        val resolvedSeed = seedPriceListId?.let { id -> lists.firstOrNull { it.id == id } }
            ?: slot.defaultPriceList
            ?: return null
        // Products must be cached under the resolved list's id, which may differ from the
        // requested seed id.
        val products = slot.productsByList[resolvedSeed.id] ?: return null
        return Snapshot(lists, slot.defaultPriceList, products, categories)
    }

    /** Products of [priceListId] cached for [scope], or null when none are cached. */
    fun products(scope: String?, priceListId: Int): List<Product>? =
        current(scope)?.productsByList?.get(priceListId)

    /** Categories cached for [scope], or null when none are cached. */
    fun categories(scope: String?): List<Category>? = current(scope)?.categories

    /**
     * Stores a catalog snapshot.  A new scope drops the previous scope's
     * payload completely.
     */
    fun rememberCatalog(
        scope: String?,
        priceLists: List<PriceList>,
        defaultPriceList: PriceList?,
        categories: List<Category>,
        seedPriceListId: Int,
        products: List<Product>,
    ) {
        // A null scope never stores anything, matching reads, which return null for it.
        if (scope == null) return
        update(scope) { slot ->
            slot.copy(
                priceLists = priceLists,
                defaultPriceList = defaultPriceList,
                categories = categories,
                productsByList = slot.productsByList + (seedPriceListId to products),
            )
        }
    }

    /** Stores one price list's products. */
    fun rememberProducts(scope: String?, priceListId: Int, products: List<Product>) {
        if (scope == null) return
        update(scope) { slot ->
            slot.copy(productsByList = slot.productsByList + (priceListId to products))
        }
    }

    private fun current(scope: String?): Entry? {
        if (scope == null) return null
        // Only the reference is read under the lock; entries are replaced whole, never mutated, so
        // the scope check can run outside it.
        val slot = synchronized(lock) { entry }
        return slot?.takeIf { it.scope == scope }
    }

    private fun update(scope: String, change: (Entry) -> Entry) {
        synchronized(lock) {
            // A different scope starts from an empty entry, discarding the previous scope's data.
            val existing = entry?.takeIf { it.scope == scope } ?: Entry(scope = scope)
            entry = change(existing)
        }
    }

    companion object {
        /**
         * The identity a set of cached lists belongs to: schema, terminal and
         * user together.  Null when the schema name is blank or either id is
         * not positive.
         */
        fun scopeKey(schemaName: String?, terminalId: Int, userId: Int): String? {
            if (schemaName.isNullOrBlank() || terminalId <= 0 || userId <= 0) return null
            // For example, ("main", 3, 7) gives "main#3#7".
            return "$schemaName#$terminalId#$userId"
        }
    }
}
