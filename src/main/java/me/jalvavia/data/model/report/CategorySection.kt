/*
 * Groups a category type's product rows, optional nested category groups and subtotals, and
 * exposes the nested groups through getCategoryBreakdown.
 */
package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

data class CategorySection(
    val categoryType: String?,
    val categoryId: Int?,
    val categoryName: String?,
    val items: List<ProductSalesItem>?,
    val categories: List<CategorySalesGroup>? = null,
    val subtotalQuantity: BigDecimal?,
    val subtotalDiscount: BigDecimal?,
    val subtotalAmount: BigDecimal?
) : Serializable {

    // A breakdown is only shown when there is more than one category
    fun getCategoryBreakdown(): List<CategorySalesGroup> {
        // A null list and a single-group list both give an empty list; with two or more groups,
        // the same list is returned.
        return if (categories != null && categories.size > 1) categories else emptyList()
    }
}
