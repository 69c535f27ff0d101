/*
 * Holds one invoice's report values with BigDecimal money amounts; every property is nullable, so
 * readers must handle absent totals, payments and line items.
 */
package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

/**
 * Java serialization also writes PaymentBreakdown and each JournalLineItem, so those types must be
 * Serializable too.
 */
data class JournalInvoice(
    val invoiceNumber: String?,
    val issueDateTime: String?,
    val invType: String?,
    val totalPrice: BigDecimal?,
    val totalVat: BigDecimal?,
    val baseAmount: BigDecimal?,
    val ikof: String?,
    val jikr: String?,
    val operatorCode: String?,
    val paymentMethods: PaymentBreakdown?,
    val lineItems: List<JournalLineItem>?,
    val isOffline: Boolean?,
    val fiscalizationStatus: String?,
) : Serializable
