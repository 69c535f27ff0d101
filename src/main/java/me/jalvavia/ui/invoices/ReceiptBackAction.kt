package me.jalvavia.ui.invoices

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Povratak s prikaza računa: u dijalogu korak unatrag (vidi [stepBackInDialog]), inače se
 * račun skida sa stoga. */
private class ReceiptBackAction(
    private val shownAs: ReceiptPresentation,
    private val navStack: SnapshotStateList<InvoiceNavEntry>,
    private val presentation: ReceiptPresentation,
    private val onNavigateBack: () -> Unit,
    private val openedOnReceipt: MutableState<Boolean>,
): () -> Unit { override fun invoke() {
    // shownAs is how this receipt is shown, and presentation is passed on separately, so the two
    // may differ.
    if (shownAs == ReceiptPresentation.DIALOG) {
        stepBackInDialog(navStack, presentation, onNavigateBack, openedOnReceipt)
    } else {
        // Outside a dialog, only the stack is popped, and onNavigateBack and openedOnReceipt stay
        // untouched.
        navStack.popReceipt()
    }
} }
