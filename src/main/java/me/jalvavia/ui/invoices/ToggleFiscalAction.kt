package me.jalvavia.ui.invoices

import androidx.compose.runtime.MutableState

/**
 * Togla prikaz fiskalnog bloka.
 * Extrahirano iz inline lambde u [InvoiceDetailScreen].
 */
internal class ToggleFiscalAction(
    private val fiscalOpenState: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        // Each call flips the flag, so two calls restore the starting value.
        fiscalOpenState.value = !fiscalOpenState.value
    }
}
