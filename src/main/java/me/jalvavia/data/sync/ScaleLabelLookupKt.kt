@file:JvmName("ScaleLabelLookupKt")

package me.jalvavia.data.sync

import me.jalvavia.data.model.Product
import me.jalvavia.data.sales.scaleCodeOwner
import me.jalvavia.data.sales.scaleNumberOfSku

/**
 * Is a failed lookup a definitive NO ANSWER from the backend, as opposed to a
 * degraded read worth falling back to the (possibly stale) local catalog?
 *
 * Exactly one answer qualifies: `404` carrying the machine `PRODUCT_NOT_FOUND`
 * code — this tenant has no item carrying the requested scale number.
 * Everything else is a degraded read, answered locally.
 */
internal fun isNoScaleOwnerAnswer(status: Int, errorBody: String?): Boolean =
    status == 404 &&
        errorBody != null && PRODUCT_NOT_FOUND_CODE.containsMatchIn(errorBody)

// The code is matched as a `"code":"…"` fragment of the error body instead of
// parsing the body.
private val PRODUCT_NOT_FOUND_CODE = Regex("\"code\"\\s*:\\s*\"PRODUCT_NOT_FOUND\"")

// Ingredients never enter scale ringing; a null type is NOT an ingredient and
// stays sellable.
private fun isIngredient(type: String?): Boolean =
    type?.trim()?.equals("INGREDIENT", ignoreCase = true) == true

/**
 * The local owner candidates for a scale-label number: the loaded menu plus
 * every cached price-list catalog, deduped by id (first one wins) — rental
 * articles and ingredients are excluded. Where a cached product carries only a
 * numeric measure-unit id, the unit code is resolved from the cached unit
 * catalog; units the menu rows carry inline are already codes.
 */
internal fun scaleCandidates(loaded: List<Product>, cached: ScaleLabelLookup.CachedCatalog?): List<ScaleCandidate> {
    // Insertion order puts menu rows ahead of cached rows, and getOrPut keeps the first row seen
    // for each id.
    val byId = LinkedHashMap<Int, ScaleCandidate>()
    loaded.forEach { product ->
        if (product.isRentalArticle || isIngredient(product.type)) return@forEach
        byId.getOrPut(product.id) {
            // Menu rows carry their unit inline, so its code is used as is.
            ScaleCandidate(product.id, product.sku, product.name, product.measureUnit?.code)
        }
    }
    // Cached catalogs are visited in the map's iteration order; a null catalog adds nothing.
    cached?.priceListProducts?.values?.forEach { list ->
        list.forEach { product ->
            if (product.isRentalArticle || isIngredient(product.type)) return@forEach
            byId.getOrPut(product.id) {
                // A unit id missing from unitCodes yields a null unit code rather than dropping
                // the candidate.
                ScaleCandidate(product.id, product.sku, product.name, cached.unitCodes[product.measureUnitId])
            }
        }
    }
    // Returns a snapshot in insertion order, so candidate order is menu first, then catalogs.
    return byId.values.toList()
}

/**
 * The local item whose scale-label number is [scaleNumber]: candidates whose
 * SKU maps to that number, narrowed to a single owner by [scaleCodeOwner].
 */
internal fun localScaleOwner(candidates: List<ScaleCandidate>, scaleNumber: Int): ScaleCandidate? =
    scaleCodeOwner(
        candidates.filter { scaleNumberOfSku(it.sku) == scaleNumber },
        scaleNumber,
        { it.id },
    ) { it.sku.orEmpty() }
