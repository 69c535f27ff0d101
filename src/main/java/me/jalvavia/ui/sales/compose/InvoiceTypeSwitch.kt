/*
 * Holds two nullable payment methods: the current one and methodBeforeAvans.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.PaymentMethod

data class InvoiceTypeSwitch(val method: PaymentMethod?, val methodBeforeAvans: PaymentMethod?)
