/*
 * Applies a chosen date preset by resolving its range against today, converting both ends to
 * strings in the given zone, and reporting the updated filters.
 */
package me.jalvavia.ui.invoices

import java.time.LocalDate
import java.time.ZoneId
import me.jalvavia.data.model.invoice.InvoiceFilters

internal class DatePresetSelected(
    private val today: LocalDate,
    private val onChange: (InvoiceFilters) -> Unit,
    private val filters: InvoiceFilters,
    private val zone: ZoneId
) : Function1<DatePreset?, Unit> {
    override fun invoke(preset: DatePreset?) {
        // A null preset or a null range leaves the filters unchanged and reports nothing.
        if (preset != null) {
            val range = preset.range(today)
            if (range != null) {
                onChange(
                    filters.copy(
                        startDate = startIso(range.first, zone),
                        endDate = endIso(range.second, zone)
                    )
                )
            }
        }
    }
}
