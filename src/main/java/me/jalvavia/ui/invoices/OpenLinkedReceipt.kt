package me.jalvavia.ui.invoices

import androidx.compose.runtime.snapshots.SnapshotStateList

import me.jalvavia.data.model.invoice.InvoiceListResponse

/** Otvaranje povezanog računa s prikaza: novi račun [InvoiceNavEntry] gura se na isti
 * nav-stog. */
private class OpenLinkedReceipt(
    private val navStack: SnapshotStateList<InvoiceNavEntry>,
): (InvoiceListResponse, Boolean) -> Unit { override fun invoke(
    linked: InvoiceListResponse,
    fromRoom: Boolean,
) = openOnStack(navStack, InvoiceNavEntry(linked, fromRoom = fromRoom)) }
