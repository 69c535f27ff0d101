/*
 * Executes the get-by-id call synchronously, blocking the caller until the response arrives.
 */
package me.jalvavia.ui.invoices

internal suspend fun InvoiceListViewModel.getInvoiceByIdResponseLambda(invoiceId: Int) =
    invoiceService.getInvoiceById(invoiceId).execute()
