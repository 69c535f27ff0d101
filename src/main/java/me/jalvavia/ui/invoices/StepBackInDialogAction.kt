/*
 * Wraps stepBackInDialog as a plain () -> Unit handler that captures the nav stack, presentation,
 * back callback and openedOnReceipt.
 */
package me.jalvavia.ui.invoices

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Korak unatrag u dijalogu (vidi [stepBackInDialog]). */
private class StepBackInDialogAction(
    private val navStack: SnapshotStateList<InvoiceNavEntry>,
    private val presentation: ReceiptPresentation,
    private val onNavigateBack: () -> Unit,
    private val openedOnReceipt: MutableState<Boolean>,
): () -> Unit { override fun invoke() {
    // Each call delegates with the same captured objects.
    stepBackInDialog(navStack, presentation, onNavigateBack, openedOnReceipt)
} }
