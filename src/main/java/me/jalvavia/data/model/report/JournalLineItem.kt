/*
 * One invoice line with BigDecimal amounts and the VAT rate as text; every field is nullable.
 */
package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

data class JournalLineItem(
    val name: String?,
    val quantity: BigDecimal?,
    val unitPrice: BigDecimal?,
    val total: BigDecimal?,
    val vatRate: String?,
    val vatAmount: BigDecimal?,
) : Serializable
