/*
 * Draws the body of one order: a row for each invoice line item, then the invoice number in small
 * faded text when it has one. All padding and gaps are multiplied by uiScale. Whether the number
 * is shown in full or shortened is read from the caller's MutableState. Tapping the number writes
 * the opposite value back, so the row recomposes showing the other form.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.jalvavia.data.model.invoice.InvoiceLineItem
import me.jalvavia.data.model.invoice.InvoiceListResponse

private class OrderRowContent(
    private val uiScale: Float,
    private val lines: List<InvoiceLineItem>,
    private val order: InvoiceListResponse,
    private val showFullNumber: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Column(
            modifier = Modifier.padding(top = (6 * uiScale).dp),
            verticalArrangement = Arrangement.spacedBy((3 * uiScale).dp),
            horizontalAlignment = Alignment.Start,
        ) {
            lines.forEach { line ->
                OrderLineRow(line, uiScale)
            }
            // A null or blank invoice number renders nothing.
            order.invoiceNumber?.takeIf { it.isNotBlank() }?.let { num ->
                // Tapping the reference toggles between the full and the shortened number
                Text(
                    text = if (showFullNumber.value) num else shortInvoiceRef(num),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    modifier = Modifier
                        .padding(top = (4 * uiScale).dp)
                        .clickable { showFullNumber.value = !showFullNumber.value },
                )
            }
        }
    }
}
