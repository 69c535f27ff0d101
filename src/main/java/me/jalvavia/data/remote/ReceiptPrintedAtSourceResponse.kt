/*
 * Holds one nullable accepted flag, which is null when the field is absent.
 */
package me.jalvavia.data.remote

data class ReceiptPrintedAtSourceResponse(
    val accepted: Boolean?
)
