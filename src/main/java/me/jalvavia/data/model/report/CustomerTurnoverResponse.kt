/*
 * Bundles one contact's turnover report: the period, revenue, order and tax objects, plus
 * per-article line items, with every field nullable.
 */
package me.jalvavia.data.model.report

import java.io.Serializable

data class CustomerTurnoverResponse(
    val reportType: String?,
    val contactId: Int?,
    val contactName: String?,
    val period: ReportPeriod?,
    val revenue: ReportRevenue?,
    val orders: ReportOrders?,
    val tax: ReportTax?,
    val lineItems: List<CustomerLineItem>?
) : Serializable
