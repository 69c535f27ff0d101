package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.Product

/**
 * Comparator for product search results:
 * 1. Exact SKU match
 * 2. SKU prefix match
 * 3. Exact barcode match
 * 4. Barcode prefix match
 * 5. Everything else
 * Ties are ordered by name (case-insensitive).
 */
class ProductSearchComparator(private val queryLower: String) : Comparator<Product> {
    /**
     * queryLower is compared against lowercased fields, so it must already be lowercase or
     * mixed-case queries never match.
     */
    override fun compare(a: Product, b: Product): Int {
        // A null SKU or barcode becomes "", which matches only when the query itself is empty.
        val aSkuLower = a.sku?.lowercase() ?: ""
        val bSkuLower = b.sku?.lowercase() ?: ""
        val aBarcodeLower = a.barcode?.lowercase() ?: ""
        val bBarcodeLower = b.barcode?.lowercase() ?: ""
        
        // Determine priority: 0=exact SKU, 1=prefix SKU, 2=exact barcode, 3=prefix barcode, 4=other
        val aPriority = when {
            aSkuLower == queryLower -> 0
            // Exact is checked before prefix because every exact match also passes startsWith.
            aSkuLower.startsWith(queryLower) -> 1
            aBarcodeLower == queryLower -> 2
            aBarcodeLower.startsWith(queryLower) -> 3
            else -> 4
        }
        val bPriority = when {
            bSkuLower == queryLower -> 0
            bSkuLower.startsWith(queryLower) -> 1
            bBarcodeLower == queryLower -> 2
            bBarcodeLower.startsWith(queryLower) -> 3
            else -> 4
        }
        
        return if (aPriority != bPriority) {
            // Priorities stay within 0..4, so subtraction cannot overflow.
            aPriority - bPriority
        } else {
            a.name.compareTo(b.name, ignoreCase = true)
        }
    }
}
