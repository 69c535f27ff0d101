/*
 * Wraps closeReceiptDialog as a plain () -> Unit action that captures the nav stack, presentation,
 * back callback and openedOnReceipt flag.
 */
package me.jalvavia.ui.invoices

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Zatvaranje dijaloga računa (vidi [closeReceiptDialog]). */
private class CloseReceiptAction(
    private val navStack: SnapshotStateList<InvoiceNavEntry>,
    private val presentation: ReceiptPresentation,
    private val onNavigateBack: () -> Unit,
    private val openedOnReceipt: MutableState<Boolean>,
): () -> Unit { override fun invoke() {
    // Each call passes the same captured objects, so changes stay shared with the caller.
    closeReceiptDialog(navStack, presentation, onNavigateBack, openedOnReceipt)
} }
