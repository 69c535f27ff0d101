@file:JvmName("ReceiptSynthesizerKt")

package me.jalvavia.data.sales

import java.math.BigDecimal
import java.math.RoundingMode
import me.jalvavia.data.model.invoice.InvoiceLineResponse

/**
 * Request lines → receipt lines; where a calculated line exists at the same index, its amounts
 * replace the ones derived from the request.
 */
fun receiptLinesFromRequest(
    lines: List<me.jalvavia.data.model.invoice.InvoiceRequest.LineItem>?,
    calculatedLines: List<me.jalvavia.data.sync.fiscal.InvoiceCalculation.CalculatedLine?>?,
): List<InvoiceLineResponse> = lines?.mapIndexed { index, line ->
    val response = receiptLineFromRequest(line)
    // Pairs by index: a shorter or null calculated list, or a null entry, leaves that line with
    // the amounts derived from the request.
    val computed = calculatedLines?.getOrNull(index)
    if (computed == null) {
        response
    } else {
        // Name, code, quantity and discount stay from the request. Here a blank exemption code
        // means not exempt, while the request-derived flag counts any non-null code.
        response.copy(
            unitPriceAfterVat = computed.unitPriceAfterVat,
            priceBeforeVat = computed.priceBeforeVat,
            vatAmount = computed.vatAmount,
            priceAfterVat = computed.priceAfterVat,
            vatRate = computed.vatRate,
            isVatExempt = !computed.exemptionCode.isNullOrBlank(),
        )
    }
} ?: emptyList()

/** Runs a request line through [me.jalvavia.data.sync.fiscal.InvoiceCalculation] at the given VAT rate. */
fun calculateRequestLine(
    line: me.jalvavia.data.model.invoice.InvoiceRequest.LineItem,
    rate: java.math.BigDecimal,
) = me.jalvavia.data.sync.fiscal.InvoiceCalculation.calculateLine(
    me.jalvavia.data.sync.fiscal.InvoiceCalculation.LineInput(
        name = line.name.orEmpty(),
        code = line.code,
        unitPriceWithVat = line.unitPriceWithVat ?: java.math.BigDecimal.ZERO,
        quantity = line.quantity,
        vatRate = rate,
        discountPercent = line.discountPercent ?: java.math.BigDecimal.ZERO,
        measureUnitCode = "",
        // A blank exemption code counts as none.
        exemptionCode = line.vatExemptionCode?.takeIf { it.isNotBlank() },
    ),
)

/**
 * Request line → receipt line, with the discounted unit price and the line total worked out
 * from the VAT-inclusive unit price.
 */
fun receiptLineFromRequest(line: me.jalvavia.data.model.invoice.InvoiceRequest.LineItem): InvoiceLineResponse =
    InvoiceLineResponse(
        0,
        null,
        line.name.orEmpty(),
        line.code,
        line.barcode,
        line.quantity ?: BigDecimal.ZERO,
        null,
        // Discounted unit price.
        line.unitPriceWithVat?.let {
            val discount = line.discountPercent ?: BigDecimal.ZERO
            // For 12.50 at a 10% discount: 10/100 = 0.1 (kept to 10 places), 12.50 × 0.9 = 11.25,
            // stored as 11.2500. No discount leaves the price unchanged. The line total below uses
            // the same factor, e.g. 3 × 12.50 × 0.9 = 33.75 at scale 2.
            it.multiply(BigDecimal.ONE.subtract(discount.divide(BigDecimal(100), 10, RoundingMode.HALF_UP)))
                .setScale(4, RoundingMode.HALF_UP)
        },
        line.unitPriceWithVat,
        null,
        null,
        // Discounted line total; only when both unit price and quantity are known.
        line.unitPriceWithVat?.let { gross ->
            line.quantity?.let { gross.multiply(it) }
                ?.multiply(
                    BigDecimal.ONE.subtract(
                        (line.discountPercent ?: BigDecimal.ZERO)
                            .divide(BigDecimal(100), 10, RoundingMode.HALF_UP),
                    ),
                )
                ?.setScale(2, RoundingMode.HALF_UP)
        },
        line.vatRatePercent,
        line.vatExemptionCode != null,
        line.discountPercent,
        line.note,
        null,
        null,
    )
