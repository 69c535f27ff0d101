package me.jalvavia.data.sales

import me.jalvavia.data.model.invoice.InvoiceListResponse

/**
 * Sastav storna: račun koji se stornira, POS terminal i da li se namiruje konobar koji je izdao račun.
 */
data class StornoComposition(
    val source: InvoiceListResponse,
    val posTerminalId: Int,
    val settleIssuingWaiter: Boolean = false,
)
