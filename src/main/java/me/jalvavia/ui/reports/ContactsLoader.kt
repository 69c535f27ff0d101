/*
 * Synchronously requests one page of contacts at 100 per page, returning its data, or null when
 * the server answers unsuccessfully.
 */
package me.jalvavia.ui.reports

import java.util.concurrent.TimeUnit

import me.jalvavia.data.remote.InvoiceService

private fun loadContactsPage(
    vm: ReportsViewModel,
    offlineMode: Boolean,
    timeoutSec: Long
): InvoiceService.ContactsData? {
    val call = vm.invoiceService.getContacts(perPage = 100)
    // Only offline mode caps the whole call at the given seconds.
    if (offlineMode) {
        call.timeout().timeout(timeoutSec, TimeUnit.SECONDS)
    }
    val response = call.execute()
    return if (response.isSuccessful) response.body()?.data else null
}
