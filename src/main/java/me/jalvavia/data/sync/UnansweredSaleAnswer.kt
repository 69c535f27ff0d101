/*
 * Holds the three possible results of a sale-outcome query: an invoice response, an absence
 * status, or a reason why no usable reply came back.
 */
package me.jalvavia.data.sync

import me.jalvavia.data.model.invoice.InvoiceResponse

sealed class UnansweredSaleAnswer {
    data class Found(val response: InvoiceResponse) : UnansweredSaleAnswer()

    data class NotThere(val status: String) : UnansweredSaleAnswer()

    data class Unavailable(val reason: String) : UnansweredSaleAnswer()

    fun describe(): String = when (this) {
        is Found -> "found ${response.invoiceNumber}"
        is NotThere -> status
        is Unavailable -> "unavailable: $reason"
    }

    /**
     * Found never needs retrying and Unavailable always does; NotThere needs it only for
     * in_flight, so NotThere("not_found") gives false.
     */
    val worthAskingAgain: Boolean
        get() = when (this) {
            is Found -> false
            is Unavailable -> true
            is NotThere -> status == UnansweredSaleAnswer.IN_FLIGHT
        }

    companion object {
        const val IN_FLIGHT = "in_flight"
    }
}
