/*
 * Sorts VAT groups by rate, highest first, by passing b's rate before a's.
 */
package me.jalvavia.util

class VatBreakdownComparator : Comparator<InvoicePdfGenerator.VatGroupInfo> {
    override fun compare(a: InvoicePdfGenerator.VatGroupInfo, b: InvoicePdfGenerator.VatGroupInfo) =
        compareValues(b.rate, a.rate)
}
