package me.jalvavia.ui.lezaljke

import me.jalvavia.data.sales.RoutedPrintOutcome

/** The snackbar a finished chair sale gets, shaped by how its receipt print went. */
internal object ChairSaleSnackbar {
    /** A receipt printed here or elsewhere tells plain success; one not printed says so too. */
    fun toast(successText: String, outcome: RoutedPrintOutcome): LezaljkeViewModel.Toast = when (outcome) {
        is RoutedPrintOutcome.NotPrinted -> LezaljkeViewModel.Toast.NotPrinted(successText, outcome.queued)
        else -> LezaljkeViewModel.Toast.Success(successText)
    }
}
