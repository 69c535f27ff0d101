package me.jalvavia.ui.invoices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import me.jalvavia.data.model.invoice.InvoiceFilters
import me.jalvavia.data.model.invoice.InvoiceTab
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasDatePickerDialog
import me.jalvavia.ui.common.AtlasBottomSheet
import me.jalvavia.ui.common.FieldLabel
import me.jalvavia.ui.common.OptionItem
import me.jalvavia.ui.common.OptionSelector
import me.jalvavia.ui.common.PickerField
import me.jalvavia.ui.common.PrimaryActionButton
import me.jalvavia.ui.common.SheetHeader

/**
 * Filter sheet for the invoice list. It keeps no filter values of its own, only which date picker
 * is open, so every edit goes out through onChange as a copy of the given filters.
 */
@Composable
private fun InvoiceFilterSheet(
    filters: InvoiceFilters,
    tab: InvoiceTab,
    total: Int,
    loading: Boolean,
    zone: ZoneId,
    onChange: (InvoiceFilters) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Which picker is open: "start", "end", or null.
    var picking by remember { mutableStateOf<String?>(null) }
    // Today in the given zone — the anchor for the presets and the pickers' fallback date.
    val today = remember(zone) { LocalDate.now(zone) }
    // Dates are held as ISO strings in the filters. They are parsed back in the same zone so they
    // can be compared with the preset ranges, and a null bound stays null.
    val start = filters.startDate?.let { isoToDate(it, zone) }
    val end = filters.endDate?.let { isoToDate(it, zone) }
    // The preset whose range matches the current dates (strict equality — a custom
    // picked range matches none, so nothing is highlighted).
    val active = DatePreset.entries.firstOrNull { it.range(today) == Pair(start, end) }

    AtlasBottomSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            SheetHeader(
                title = "Filteri",
                trailing = {
                    // Clears every filter at once; only offered while something is set.
                    if (filters.startDate != null || filters.endDate != null || filters.paymentMethod != null) {
                        TextButton(onClick = onClear) { Text("Očisti") }
                    }
                },
            )

            // Payment method — full width.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                FieldLabel("Način plaćanja")
                // The copy keeps both dates and changes only the payment method.
                PaymentMethodFilterField(filters.paymentMethod) { onChange(filters.copy(paymentMethod = it)) }
            }

            // Period chips: one tap sets both dates; any manual date change
            // naturally clears the active chip (strict match above).
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                FieldLabel("Period")
                // A preset bound of null clears that date. The chip only highlights again if
                // isoToDate turns what startIso and endIso stored back into the same dates.
                OptionSelector(
                    options = DatePreset.entries.map { OptionItem(it, it.label) },
                    selected = active,
                    onSelect = { preset ->
                        val (from, to) = preset.range(today)
                        onChange(
                            filters.copy(
                                startDate = from?.let { startIso(it, zone) },
                                endDate = to?.let { endIso(it, zone) },
                            )
                        )
                    },
                    columns = 2,
                    scrollable = false,
                )
            }

            // Start and end dates side by side.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Both date columns use weight(1f), so they split the row equally after the 10dp
                // gap.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    FieldLabel("Početni datum")
                    PickerField(
                        value = start?.let { formatDay(it) },
                        placeholder = "Izaberi datum",
                        onClick = { picking = "start" },
                        leadingIcon = AppIcons.calendar,
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    FieldLabel("Krajnji datum")
                    PickerField(
                        value = end?.let { formatDay(it) },
                        placeholder = "Izaberi datum",
                        onClick = { picking = "end" },
                        leadingIcon = AppIcons.calendar,
                    )
                }
            }

            // Together with the column's 14dp spacing, this makes a 20dp gap above the button.
            Spacer(Modifier.height(6.dp))
            // Filters are already applied on every change, so this button only closes the sheet.
            // While loading it shows a loading label instead of the count.
            PrimaryActionButton(
                text = if (loading) "Učitavanje…" else "Prikaži ${countLabel(tab, total)}",
                onClick = onDismiss,
            )
        }
    }

    // The dialogs sit outside the sheet's column. Each picker is bounded by the other date, start
    // by latestDate = end and end by earliestDate = start, so a range picked here cannot be
    // inverted.
    when (picking) {
        "start" -> AtlasDatePickerDialog(
            title = "Početni datum",
            transactionDate = start ?: today,
            onConfirm = { onChange(filters.copy(startDate = startIso(it, zone))) },
            onDismiss = { picking = null },
            latestDate = end,
        )
        "end" -> AtlasDatePickerDialog(
            title = "Krajnji datum",
            transactionDate = end ?: start ?: today,
            onConfirm = { onChange(filters.copy(endDate = endIso(it, zone))) },
            onDismiss = { picking = null },
            earliestDate = start,
        )
    }
}

// True below the 600dp width breakpoint.
fun invoiceBuyerOwnLine(screenWidthDp: Int): Boolean = screenWidthDp < 600
