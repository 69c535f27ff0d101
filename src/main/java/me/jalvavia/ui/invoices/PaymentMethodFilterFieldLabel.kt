/*
 * Shows one payment-method filter entry's text: the invoice-screen label for the code, or the
 * fixed all-methods text when the code is null.
 */
package me.jalvavia.ui.invoices

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import me.jalvavia.util.PaymentMethodLabels

internal class PaymentMethodFilterFieldLabel(
    private val code: String?,
    private val on: Boolean,
) {
    @Composable
    operator fun invoke() {
        // A semi-bold weight marks the entry as the current one when on is true.
        Text(
            text = code?.let(PaymentMethodLabels::forInvoiceScreens) ?: "Svi načini",
            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
