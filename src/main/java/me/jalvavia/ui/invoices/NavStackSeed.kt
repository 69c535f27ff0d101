package me.jalvavia.ui.invoices

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import me.jalvavia.data.model.invoice.InvoiceListResponse

/**
 * Sjeme nav-stoga: ako je račun zadan I stog je još prazan, račun se stavlja na stog i
 * bilježi se `openedOnReceipt`, pa ekran počinje na računu, a ne na popisu.
 */
internal class NavStackSeed(
    private val navStack: SnapshotStateList<InvoiceNavEntry>,
    private val openedOnReceipt: MutableState<Boolean>,
): (InvoiceListResponse?) -> Unit { override fun invoke(response: InvoiceListResponse?) {
    // A second call with a filled stack changes nothing, so the same receipt is never pushed
    // twice.
    if (response != null && navStack.isEmpty()) {
        navStack.add(InvoiceNavEntry(response))
        openedOnReceipt.value = true
    }
} }
