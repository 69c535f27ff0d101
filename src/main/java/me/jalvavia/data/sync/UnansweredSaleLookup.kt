/*
 * Turns an HTTP code and an optional SaleOutcomeResponse body into an UnansweredSaleAnswer.
 * Anything other than a 200 with a body becomes Unavailable naming the code.
 */
package me.jalvavia.data.sync

import me.jalvavia.data.model.invoice.SaleOutcomeResponse

object UnansweredSaleLookup {

    private val NOT_THERE = setOf("not_found", "in_flight", "not_issued")

    fun interpret(httpCode: Int, body: SaleOutcomeResponse?): UnansweredSaleAnswer = when {
        httpCode == 200 && body != null -> {
            val status = body.status
            when {
                status == "found" -> {
                    val result = body.result
                    // A found status counts only when the result has a non-blank invoice number
                    // and ikof; otherwise the result is Unavailable.
                    if (result == null || result.invoiceNumber.isNullOrBlank() || result.ikof.isNullOrBlank()) {
                        UnansweredSaleAnswer.Unavailable("found without the invoice")
                    } else {
                        UnansweredSaleAnswer.Found(result)
                    }
                }
                // Only the three listed statuses become NotThere, so a null or "pending" status
                // falls through to Unavailable.
                status != null && status in NOT_THERE -> UnansweredSaleAnswer.NotThere(status)
                else -> UnansweredSaleAnswer.Unavailable("unrecognised status $status")
            }
        }
        else -> UnansweredSaleAnswer.Unavailable("HTTP $httpCode")
    }
}
