/*
 * Holds one product's sales line for a report; every field except productId may be null.
 */
package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

data class ProductSalesItem(
    val productId: Int,
    val productCode: String?,
    val productName: String?,
    val quantity: BigDecimal?,
    val unitPrice: BigDecimal?,
    val discount: BigDecimal?,
    val total: BigDecimal?
) : Serializable
