package me.jalvavia.ui.reports

import me.jalvavia.data.model.report.CashPaymentBreakdown
import me.jalvavia.data.model.report.FiscalRange
import me.jalvavia.data.model.report.FiscalTotals
import me.jalvavia.data.model.report.InvoiceCategoryBreakdown
import me.jalvavia.data.model.report.NonCashPaymentBreakdown
import me.jalvavia.data.model.report.VatRateBreakdown

/**
 * Lokalni "Presjek" za trazeni period.
 *
 * Sekcije koje mogu izostati su nullable; [omittedSections] daje spisak sekcija
 * koje ovaj izvjestaj nema, kako bi ih UI mogao oznaciti unapred.
 */
data class LocalPresjek(
    val invoiceCount: Int,
    val otherTerminalCount: Int,
    val totals: FiscalTotals,
    val vatBreakdown: List<VatRateBreakdown>?,
    val fiscalInvoiceRange: FiscalRange?,
    val correctiveInvoices: InvoiceCategoryBreakdown,
    val offlineInvoices: InvoiceCategoryBreakdown,
    val cashPayments: CashPaymentBreakdown?,
    val nonCashPayments: NonCashPaymentBreakdown?,
) {
    /** Spisak sekcija koje ovaj presjek ne sadrzi; neke izostaju uvijek. */
    val omittedSections: List<String>
        get() = buildList {
            // Names are added in this fixed order; nullable sections appear only when their value
            // is null.
            if (vatBreakdown == null) add("vatBreakdown")
            if (fiscalInvoiceRange == null) add("fiscalInvoiceRange")
            // fiscalDayRange and orderInvoices are always listed because this class has no fields
            // for them.
            add("fiscalDayRange")
            add("orderInvoices")
            if (cashPayments == null) add("cashPayments")
            if (nonCashPayments == null) add("nonCashPayments")
            // withdrawal and cashCalculation are always listed too, so the list never has fewer
            // than four names.
            add("withdrawal")
            add("cashCalculation")
        }
}
