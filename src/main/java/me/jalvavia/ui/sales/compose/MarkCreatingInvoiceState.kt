/*
 * Switches the invoice view model's UI state to CreatingInvoice when invoked.
 */
package me.jalvavia.ui.sales.compose

internal class MarkCreatingInvoiceState(private val model: InvoiceViewModel) {
    suspend operator fun invoke() { model._uiState.value = InvoiceUiState.CreatingInvoice }
}
