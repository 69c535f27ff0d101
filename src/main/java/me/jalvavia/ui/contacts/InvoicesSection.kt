/*
 * Renders the invoice part of a contact detail screen from ContactDetailUiState. It shows skeleton
 * rows while loading with no invoices, a message when the list is empty, or one flat
 * InvoiceListItem per invoice separated by dividers. invoiceRows wraps a plain state value in
 * rememberUpdatedState so that InvoicesSection can read it through State. Each row's tap opens
 * that invoice through InvoiceItemClick.
 */
package me.jalvavia.ui.contacts

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZoneId
import me.jalvavia.data.model.Contact
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.ui.invoices.InvoiceListItem

@Composable
internal fun ColumnScope.InvoicesSection(
    uiState: State<ContactDetailUiState>,
    zone: ZoneId,
    context: Context,
    contact: Contact,
) {
    // The order of these branches matters. While a load is running and invoices are already
    // present, the code falls through to the list, so those rows stay visible instead of the
    // skeleton. The empty message shows only when loading is false and there are no invoices.
    when {
        // Still loading with nothing to show yet → skeleton rows.
        uiState.value.invoicesLoading && uiState.value.invoices.isEmpty() -> InvoiceRowsSkeleton()
        uiState.value.invoices.isEmpty() -> Text(
            "Nema računa za ovog partnera.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        )
        else -> uiState.value.invoices.forEachIndexed { index, invoice ->
            if (index > 0) HorizontalDivider(color = AtlasFormColors.divider)
            InvoiceListItem(
                invoice,
                zone,
                InvoiceItemClick(context, contact, invoice),
                showCustomer = false,
                showDay = true,
                flat = true,
            )
        }
    }
}

/** The partner's invoice rows for the collected [uiState]. */
@Composable
internal fun ColumnScope.invoiceRows(
    uiState: ContactDetailUiState,
    zone: ZoneId,
    context: Context,
    contact: Contact,
) = InvoicesSection(rememberUpdatedState(uiState), zone, context, contact)
