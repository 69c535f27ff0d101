/*
 * Flow collector that shows one long toast for each emitted email result, with a success or
 * failure message.
 */
package me.jalvavia.ui.invoices

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.flow.FlowCollector

import me.jalvavia.data.sync.InvoiceEmailResult

/** Toast o ishodu slanja računa na email. */
internal class SendEmailResultCollector(
    private val context: Context,
): FlowCollector<InvoiceEmailResult> { override suspend fun emit(value: InvoiceEmailResult) {
    // On failure, a non-null error is appended after a colon; a null error leaves the base message
    // alone.
    val poruka = if (value.success) {
        "Račun poslat na email"
    } else {
        "Slanje emaila nije uspjelo" + (value.error?.let { ": $it" } ?: "")
    }
    Toast.makeText(context, poruka, Toast.LENGTH_LONG).show()
} }
