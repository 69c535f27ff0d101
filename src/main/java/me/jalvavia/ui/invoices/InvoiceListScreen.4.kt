package me.jalvavia.ui.invoices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.ZoneId
import me.jalvavia.data.model.invoice.InvoiceFilters
import me.jalvavia.data.model.invoice.PaymentMethodItem
import me.jalvavia.ui.common.chipRowScrollBar
import me.jalvavia.ui.common.mixedPaymentIcon
import me.jalvavia.ui.common.paymentMethodIcon
import me.jalvavia.util.PaymentMethodLabels

@Composable
fun PaymentLabel(methods: List<PaymentMethodItem>, fontSize: Int = 13) {
    // Null payment types are dropped, and more than one distinct type counts as mixed.
    val types = methods.mapNotNull { it.paymentType }.distinct()
    val (icon, tint, label) = if (types.size > 1) {
        mixedPaymentIcon().let { Triple(it.icon, it.tint, "Mješovito") }
    } else {
        // An empty list, or one with only null types, is shown as BANKNOTE.
        val t = types.firstOrNull() ?: "BANKNOTE"
        val style = paymentMethodIcon(t)
        Triple(style.icon, style.tint, PaymentMethodLabels.forInvoiceScreens(t))
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label beside it names the method, so the icon carries no description.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = tint)
        Text(text = label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = fontSize.sp, maxLines = 1)
    }
}

@Composable
private fun ActiveFilterChips(
    filters: InvoiceFilters,
    zone: ZoneId,
    contactName: String?,
    onChange: (InvoiceFilters) -> Unit,
    gutter: Dp = 16.dp
) {
    val listState = rememberLazyListState()
    LazyRow(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
            .chipRowScrollBar(listState, gutter, 8.dp)
            .padding(bottom = 8.dp),
        state = listState,
        contentPadding = PaddingValues(horizontal = gutter),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val contactId = filters.contactId
        // The chip appears even when contactName is null.
        if (contactId != null) {
            item { contactFilterChip(contactName, onChange, filters) }
        }
        val method = filters.paymentMethod
        if (method != null) {
            item { paymentMethodChip(method, onChange, filters) }
        }
        // Start and end dates share one chip: a preset's label when the range matches one,
        // otherwise the dates themselves.
        val from = filters.startDate?.let { isoToDate(it, zone) }
        val to = filters.endDate?.let { isoToDate(it, zone) }
        if (from != null || to != null) {
            // A preset's label is used only when its range for today equals both ends exactly, so
            // an open-ended range or one saved on an earlier day falls back to showing dates.
            val preset = DatePreset.entries.firstOrNull { it.range(LocalDate.now(zone)) == (from to to) }
            val title = when {
                preset != null -> preset.label
                // A single-day range shows one date rather than "d – d".
                from != null && to != null && from == to -> formatDay(from)
                from != null && to != null -> "${formatDay(from)} – ${formatDay(to)}"
                // Reaching the last branch means from is null, and the guard above ensures to is
                // then non-null.
                from != null -> "Od ${formatDay(from)}"
                else -> "Do ${formatDay(to!!)}"
            }
            item { dateRangeChip(title, onChange, filters) }
        }
    }
}
