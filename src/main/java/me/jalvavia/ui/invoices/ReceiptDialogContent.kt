package me.jalvavia.ui.invoices

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

/** Dijaloški prikaz računa unutar AnimatedContenta: prikazuje unos iz [InvoiceNavState], ako ga ima. */
private class ReceiptDialogContent(
    private val receipt: @Composable (InvoiceNavEntry, ReceiptPresentation, Int) -> Unit,
) { @Composable operator fun invoke(
    scope: AnimatedContentScope,
    navState: InvoiceNavState,
) { with(scope) { navState.entry?.let { entry ->
    receipt(entry, ReceiptPresentation.DIALOG, navState.depth)
} } }
}
