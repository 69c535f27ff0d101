/*
 * Plain data holder that pairs an ikof string with a correlation id.
 */
package me.jalvavia.data.remote

data class ReceiptPrintedAtSourcePayload(
    val ikof: String,
    val correlationId: String
)
