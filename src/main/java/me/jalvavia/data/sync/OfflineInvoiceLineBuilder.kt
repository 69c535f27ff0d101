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
        // input leaves productId, barcode and the original price null and the ids at 0. lineNumber
        // is 1-based, and any non-blank exemption code marks the line as VAT exempt.
        OfflineInvoiceLine(
            offlineInvoiceId = invoiceId,
            lineNumber = i + 1,
            productId = input?.productId,
            vatGroupId = input?.vatGroupId ?: 0,
            measureUnitId = input?.measureUnitId ?: 0,
            name = line.name,
            code = line.code,
            barcode = input?.barcode,
            quantity = line.quantity.toDouble(),
            unitPriceBeforeVat = line.unitPriceBeforeVat.toDouble(),
            unitPriceAfterVat = line.unitPriceAfterVat.toDouble(),
            originalUnitPriceAfterVat = input?.unitPriceWithVat?.toDouble(),
            priceBeforeVat = line.priceBeforeVat.toDouble(),
            vatAmount = line.vatAmount.toDouble(),
            priceAfterVat = line.priceAfterVat.toDouble(),
            vatRate = line.vatRate.toDouble(),
            isVatExempt = !line.exemptionCode.isNullOrBlank(),
            vatExemptionCode = line.exemptionCode,
            discountPercent = line.discountPercent.toDouble(),
            measureUnitCode = line.measureUnitCode,
        )
    }

/**
 * The local lines of an invoice submitted online: the pre-signed calculation when there is one,
 * paired with the request's lines; none otherwise.
 */
internal fun buildMirrorLines(
    invoiceId: Long,
    request: InvoiceRequest,
    preSigned: PreSignService.PreSignedInvoice?,
): List<OfflineInvoiceLine> =
    preSigned?.let { buildOfflineInvoiceLines(invoiceId, it.calculatedLines, request.lineItems.orEmpty().map { item -> item.toPreSignLineInput() }) }
        ?: emptyList()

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
