package me.jalvavia.ui.invoices

import androidx.compose.runtime.snapshots.SnapshotStateList

import me.jalvavia.data.model.invoice.InvoiceListResponse

/** Otvaranje računa iz dijaloga: novi [InvoiceNavEntry] gura se na isti nav-stog. */
private class OpenOnStackAction(
    private val navStack: SnapshotStateList<InvoiceNavEntry>,
): (InvoiceListResponse) -> Unit { override fun invoke(response: InvoiceListResponse) {
    // fromRoom is not passed here, so the entry keeps that parameter's default.
    openOnStack(navStack, InvoiceNavEntry(response))
} }
