package me.jalvavia.ui.invoices

import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.invoice.InvoiceListResponse

/**
 * Traži storno fakturu: prvo po ID-u, a ako to ne uspije, po broju među
 * korektivnim fakturama. Svaka greška daje null.
 */
internal suspend fun findStornoInvoice(
    application: JalvaViaApplication,
    done: StornoStage.Done,
): InvoiceListResponse? = runCatching {
    val service = application.apiClient.invoiceService
    // A missing body or data from the id lookup falls through to the number search. Any exception,
    // including a non-numeric id, gives null.
    done.stornoId
        ?.let { id -> service.getInvoiceById(id.toInt()).execute().body()?.data }
        ?: done.stornoNumber
            ?.let { number ->
                service.getInvoices(
                    perPage = 5, search = number, invType = "CORRECTIVE",
                ).execute().body()?.data?.data
                    ?.firstOrNull { invoice -> invoice.invoiceNumber == number }
            }
}.getOrNull()
