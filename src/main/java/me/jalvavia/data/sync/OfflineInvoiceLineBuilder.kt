package me.jalvavia.data.sync

import me.jalvavia.data.database.entity.OfflineInvoiceLine
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.sync.fiscal.InvoiceCalculation
import me.jalvavia.data.sync.fiscal.PreSignService

/** Maps pre-sign calculations + request line inputs into persistable offline lines. */
fun buildOfflineInvoiceLines(
    invoiceId: Long,
    calculatedLines: List<InvoiceCalculation.CalculatedLine>,
    lineInputs: List<PreSignService.LineItemInput>,
): List<OfflineInvoiceLine> =
    calculatedLines.mapIndexed { i, line ->
        val input = lineInputs.getOrNull(i)
        // Lines are paired with inputs by index, so both lists must share one order. A missing
        // input leaves productId, barcode and unitPriceWithVat null and the ids at 0. sortOrder is
        // 1-based, and any non-blank exemption code marks the line as reverse charge.
        OfflineInvoiceLine(
            invoiceId = invoiceId,
            sortOrder = i + 1,
            productId = input?.productId,
            vatGroupId = input?.vatGroupId ?: 0,
            measureUnitId = input?.measureUnitId ?: 0,
            name = line.name,
            code = line.code,
            barcode = input?.barcode,
            quantity = line.quantity.toDouble(),
            unitPriceBeforeVat = line.unitPriceBeforeVat.toDouble(),
            unitPriceAfterVat = line.unitPriceAfterVat.toDouble(),
            unitPriceWithVat = input?.unitPriceWithVat?.toDouble(),
            priceBeforeVat = line.priceBeforeVat.toDouble(),
            vatAmount = line.vatAmount.toDouble(),
            priceAfterVat = line.priceAfterVat.toDouble(),
            vatRate = line.vatRate.toDouble(),
            isReverseCharge = !line.exemptionCode.isNullOrBlank(),
            exemptionCode = line.exemptionCode,
            discountPercent = line.discountPercent.toDouble(),
            measureUnitCode = line.measureUnitCode,
        )
    }

/**
 * Missing values fall back to an empty name, a 0.0 price, no discount and a quantity of 1.0. A
 * line with no quantity and a price of 4.50 becomes one unit at 4.50.
 */
fun InvoiceRequest.LineItem.toPreSignLineInput(): PreSignService.LineItemInput =
    PreSignService.LineItemInput(
        vatGroupId = vatGroupId,
        measureUnitId = measureUnitId,
        name = name.orEmpty(),
        code = code,
        barcode = barcode,
        unitPriceWithVat = unitPriceWithVat?.toDouble() ?: 0.0,
        quantity = quantity?.toDouble() ?: 1.0,
        discountPercent = discountPercent?.toDouble() ?: 0.0,
        productId = productId,
    )
