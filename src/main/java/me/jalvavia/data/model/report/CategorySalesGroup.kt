/*
 * Holds one category's product sales rows with quantity, discount and amount subtotals; every
 * field is nullable.
 */
package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

data class CategorySalesGroup(
    val categoryId: Int?,
    val categoryName: String?,
    val items: List<ProductSalesItem>?,
    val subtotalQuantity: BigDecimal?,
    val subtotalDiscount: BigDecimal?,
    val subtotalAmount: BigDecimal?
) : Serializable
