/*
 * Fetches one invoice by id on the IO dispatcher and passes its data to onResult, or null when it
 * can't.
 */
package me.jalvavia.ui.invoices

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jalvavia.data.model.invoice.InvoiceListResponse

private suspend inline fun InvoiceListViewModel.getInvoiceByIdLambda(
    invoiceId: Int,
    crossinline onResult: (InvoiceListResponse?) -> Unit
) {
    try {
        val response = withContext(Dispatchers.IO) {
            getInvoiceByIdResponseLambda(invoiceId)
        }
        // A failed status or a missing data field both report null, as does any exception thrown
        // during the call.
        if (response.isSuccessful && response.body()?.data != null) {
            onResult(response.body()?.data)
        } else {
            onResult(null)
        }
    } catch (e: Exception) {
        onResult(null)
    }
}
