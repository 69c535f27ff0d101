package me.jalvavia.data.sync.fiscal

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Pure-function implementation of the fiscal-invoice tax math.
 *
 * Rules:
 *   - Reverse-VAT-from-gross: VAT share is computed against `priceAfterVat`.
 *   - The customer-facing price may already include a per-line discount; we compute VAT on the
 *     *discounted* gross.
 *   - Per-line accepts a per-item VAT rate and an optional exemption code so mixed-rate
 *     invoices (multiple VAT rates on one document) compute correctly.
 *   - Invoice-level totals come from these same per-line values to avoid drift.
 *   - `SameTax` rows are emitted grouped by (vatRate, exemptionCode).
 */
object InvoiceCalculation {

    data class LineInput(
        val name: String,
        /** Optional per-item catalog code, passed through to the calculated line. */
        val code: String?,
        /** Unit price including VAT, before the line discount is applied. */
        val unitPriceWithVat: BigDecimal,
        val quantity: BigDecimal,
        val vatRate: BigDecimal,
        val discountPercent: BigDecimal,
        /** Unit of measure code, passed through to the calculated line unchanged. */
        val measureUnitCode: String,
        val exemptionCode: String?,
    )

    data class CalculatedLine(
        val name: String,
        val code: String?,
        val measureUnitCode: String,
        val quantity: BigDecimal,
        val unitPriceBeforeVat: BigDecimal,
        val unitPriceAfterVat: BigDecimal,
        val priceBeforeVat: BigDecimal,
        val vatAmount: BigDecimal,
        val priceAfterVat: BigDecimal,
        val vatRate: BigDecimal,
        val discountPercent: BigDecimal,
        val exemptionCode: String?,
    )

    data class SameTax(
        val numOfItems: Int,
        val priceBeforeVat: BigDecimal,
        val vatRate: BigDecimal,
        val vatAmount: BigDecimal,
        val exemptionCode: String?,
    )

    data class InvoiceTotals(
        val lines: List<CalculatedLine>,
        val sameTaxes: List<SameTax>,
        val totalPriceWithoutVat: BigDecimal,
        val totalVatAmount: BigDecimal,
        val totalPrice: BigDecimal,
        /** Undiscounted gross minus discounted gross, summed over discounted lines. */
        val totalDiscount: BigDecimal,
    )

    fun calculateLine(input: LineInput): CalculatedLine {
        val qty = input.quantity
        input.vatRate.divide(BigDecimal(100))
        val discountFactor = input.discountPercent.divide(BigDecimal(100))
        val unitPriceAfterDiscount = input.unitPriceWithVat
            .multiply(BigDecimal.ONE.subtract(discountFactor))
        val priceAfterVat = unitPriceAfterDiscount.multiply(qty)
            .setScale(4, RoundingMode.HALF_UP)
        val unitPriceAfterVat = unitPriceAfterDiscount
            .setScale(4, RoundingMode.HALF_UP)
        // Reverse-VAT formula:
        //     vatAmount = gross × vatRate / (100 + vatRate)
        val denominator = BigDecimal(100).add(input.vatRate)
        /**
         * Worked example: 100 gross unit, qty 2, 20% VAT, 10% discount gives a discounted unit of
         * 90 and priceAfterVat 180.0000. vatAmount is then 180 × 20 / 120 = 30.0000,
         * priceBeforeVat is 150.0000 and unitPriceBeforeVat is 75.0000.
         */
        val vatAmount = priceAfterVat
            .multiply(input.vatRate)
            .divide(denominator, 4, RoundingMode.HALF_UP)
        /**
         * Net is taken as gross minus VAT, so priceBeforeVat + vatAmount always equals
         * priceAfterVat exactly for the line.
         */
        val priceBeforeVat = priceAfterVat.subtract(vatAmount)
            .setScale(4, RoundingMode.HALF_UP)
        /**
         * A zero quantity would make divide throw ArithmeticException, so the unit net price falls
         * back to zero at scale 4.
         */
        val unitPriceBeforeVat = if (qty.compareTo(BigDecimal.ZERO) != 0) {
            priceBeforeVat.divide(qty, 4, RoundingMode.HALF_UP)
        } else BigDecimal.ZERO.setScale(4)

        return CalculatedLine(
            name = input.name.take(50),
            code = input.code,
            measureUnitCode = input.measureUnitCode,
            quantity = qty.setScale(3, RoundingMode.HALF_UP),
            unitPriceBeforeVat = unitPriceBeforeVat,
            unitPriceAfterVat = unitPriceAfterVat,
            priceBeforeVat = priceBeforeVat,
            vatAmount = vatAmount,
            priceAfterVat = priceAfterVat,
            vatRate = input.vatRate.setScale(4, RoundingMode.HALF_UP),
            discountPercent = input.discountPercent,
            exemptionCode = input.exemptionCode,
        )
    }

    fun computeTotals(lines: List<CalculatedLine>): InvoiceTotals {
        var totalPriceBeforeVat = BigDecimal.ZERO
        var totalVat = BigDecimal.ZERO
        var totalDiscount = BigDecimal.ZERO

        for (line in lines) {
            totalPriceBeforeVat = totalPriceBeforeVat.add(line.priceBeforeVat)
            totalVat = totalVat.add(line.vatAmount)
            // Only lines with a positive discount other than 100 percent add to totalDiscount; a
            // free line keeps no undiscounted price to recover. With the example line, 90
            // × 2 / 0.9 = 200.0000, so it adds 20.
            if (line.discountPercent.compareTo(BigDecimal.ZERO) > 0 &&
                line.discountPercent.compareTo(BigDecimal(100)) != 0
            ) {
                // (gross-after-VAT / (1 - disc)) - gross-after-VAT  →  the amount saved
                val beforeDiscount = line.unitPriceAfterVat.multiply(line.quantity)
                    .divide(
                        BigDecimal.ONE.subtract(line.discountPercent.divide(BigDecimal(100))),
                        4,
                        RoundingMode.HALF_UP,
                    )
                totalDiscount = totalDiscount.add(beforeDiscount.subtract(line.priceAfterVat))
            }
        }

        // Sums keep the 4-decimal line values and round to 2 decimals only here.
        val totalPriceWithoutVat = totalPriceBeforeVat
            .setScale(2, RoundingMode.HALF_UP)
        val totalVatAmount = totalVat
            .setScale(2, RoundingMode.HALF_UP)
        // totalPrice rounds the unrounded sum, so it can differ by a cent from
        // totalPriceWithoutVat + totalVatAmount.
        val totalPrice = totalPriceBeforeVat.add(totalVat)
            .setScale(2, RoundingMode.HALF_UP)

        // BigDecimal equality compares scale, so rates group together only at the same scale.
        // calculateLine sets every rate to scale 4. groupBy keeps groups in first-seen line order.
        val sameTaxes = lines
            .groupBy { it.vatRate to it.exemptionCode }
            .map { (key, group) ->
                SameTax(
                    numOfItems = group.size,
                    priceBeforeVat = group.sumOfBigDecimal { it.priceBeforeVat }
                        .setScale(2, RoundingMode.HALF_UP),
                    vatRate = key.first,
                    vatAmount = group.sumOfBigDecimal { it.vatAmount }
                        .setScale(2, RoundingMode.HALF_UP),
                    exemptionCode = key.second,
                )
            }

        return InvoiceTotals(
            lines = lines,
            sameTaxes = sameTaxes,
            totalPriceWithoutVat = totalPriceWithoutVat,
            totalVatAmount = totalVatAmount,
            totalPrice = totalPrice,
            totalDiscount = totalDiscount
                .setScale(2, RoundingMode.HALF_UP),
        )
    }

    /**
     * An empty collection yields BigDecimal.ZERO.
     */
    private fun <T> Iterable<T>.sumOfBigDecimal(selector: (T) -> BigDecimal): BigDecimal =
        fold(BigDecimal.ZERO) { acc, item -> acc.add(selector(item)) }
}
