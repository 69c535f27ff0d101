package me.jalvavia.data.sales

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.abs

import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.local.TerminalConfigStore
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.InvoiceType
import me.jalvavia.data.model.invoice.InvoiceLineItem
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.util.log.FileLogger

class InvoiceRequestBuilder(
    private val sessionManager: SessionManager,
    private val terminalConfigStore: TerminalConfigStore
) {

    fun build(composition: InvoiceComposition): InvoiceRequest {
        // Read once per build, so every line in this invoice sees the same tax setting and zero
        // VAT group.
        val isTaxEnabled = sessionManager.isTaxEnabled()
        val zeroVatGroupId = sessionManager.getZeroVatGroupId()

        return InvoiceRequest().apply {
            businessUnitId = sessionManager.getBusinessUnitId()
            posTerminalId = sessionManager.getTerminalId()
            lineItems = composition.cart.map {
                buildLineItem(it, composition.globalDiscountPercent, isTaxEnabled, zeroVatGroupId)
            }
            paymentItems = composition.payments
            // A missing invoice type is sent as a regular INVOICE.
            invType = when (composition.invoiceType) {
                InvoiceType.ADVANCE -> "ADVANCE"
                InvoiceType.PROFORMA -> "PROFORMA"
                InvoiceType.INVOICE, null -> "INVOICE"
            }
            applyContact(composition.customer)
            // Optional fields are assigned only when present; otherwise the InvoiceRequest
            // defaults stay.
            composition.paymentDate?.let { payDeadline = it.toString() }
            composition.taxPeriod?.let { taxPeriod = it.format(TAX_PERIOD_FORMAT) }
            composition.transactionDate?.let { supplyDate = it.toString() }
            // A blank note is treated the same as no note.
            composition.note?.takeIf { it.isNotBlank() }?.let { notes = it }
            composition.tableId?.let { tableId = it }
            composition.tableName?.let { tableName = it }
            composition.sectionName?.let { sectionName = it }
            composition.routingIdempotencyKey?.let {
                routingIdempotencyKey = it
            }
        }
    }

    /**
     * Returns null when the source has no business unit, no ikof or no lines, because a corrective
     * invoice cannot be built without them.
     */
    fun buildStorno(composition: StornoComposition): InvoiceRequest? {
        val source = composition.source
        val buId = source.businessUnit?.id ?: return null
        val ikof = source.montenegroInvoice?.ikof ?: return null
        val lines = source.invoiceLines?.takeIf { it.isNotEmpty() } ?: return null

        return InvoiceRequest().apply {
            businessUnitId = buId
            posTerminalId = composition.posTerminalId
            invType = "CORRECTIVE"
            // The corrective invoice refers to the original through its ikof.
            iicRef = ikof
            originalIssueDateTime = source.issueDatetime
            contactId = source.contact?.id
            applyInvoiceCustomerFields(this, source)
            // Amounts are always negative, whatever their stored sign. With no payment methods,
            // one BANKNOTE item carries the negated total.
            paymentItems = source.paymentMethods?.map {
                InvoiceRequest.PaymentItem(it.paymentType, -Math.abs(it.amount).toBigDecimal())
            }?.takeIf { it.isNotEmpty() } ?: listOf(
                InvoiceRequest.PaymentItem("BANKNOTE", -Math.abs(source.totalPrice).toBigDecimal())
            )
            lineItems = lines.map { stornoLineItem(it) }
            notes = "Storno računa ${source.invoiceNumber ?: ""}"
            // The flag is only sent when set.
            settleIssuingWaiter = if (composition.settleIssuingWaiter) true else null
            // A new random key is made on every call, so two builds from the same source never
            // share a key.
            routingIdempotencyKey = UUID.randomUUID().toString()
        }
    }

    private fun InvoiceRequest.applyContact(customer: Contact?) {
        customer?.let { applyContactBuyer(this, it) }
    }

    private fun buildLineItem(
        cartItem: CartItem,
        globalDiscountPct: Double,
        isTaxEnabled: Boolean,
        zeroVatGroupId: Int?
    ): InvoiceRequest.LineItem {
        // With tax off and a zero group configured, every line goes to that group. Otherwise the
        // line's own group wins over the product's group.
        val effectiveVatGroupId = if (!isTaxEnabled && zeroVatGroupId != null) {
            zeroVatGroupId
        } else {
            cartItem.vatGroupId ?: cartItem.product.vatGroupId
        }

        return InvoiceRequest.LineItem().apply {
            productId = cartItem.product.id
            name = cartItem.product.name
            code = cartItem.product.sku
            barcode = cartItem.product.barcode
            // The quantity is rounded half-up to 3 decimals, for example 1.2345 becomes 1.235.
            quantity = cartItem.quantity.toBigDecimal().setScale(3, RoundingMode.HALF_UP)
            unitPriceWithVat = cartItem.unitPrice
            vatGroupId = effectiveVatGroupId
            vatRatePercent = displayVatRate(cartItem, isTaxEnabled, zeroVatGroupId)
            measureUnitId = cartItem.product.measureUnitId
            discountPercent = combineDiscount(cartItem.discountPercent, globalDiscountPct)
            note = cartItem.note?.takeIf { it.isNotBlank() }
            // Null in the normal case.
            vatExemptionCode = cartItem.vatExemptionCode
            segmentIndex = cartItem.segmentIndex
        }
    }

    /**
     * Combines the item's own discount with the global discount percent into the
     * one percent sent for this line.
     */
    private fun combineDiscount(itemDiscountPct: java.math.BigDecimal?, globalDiscountPct: Double) =
        CartCalculator.combinedLineDiscountPercent(itemDiscountPct ?: java.math.BigDecimal.ZERO, globalDiscountPct)

    companion object {
        private const val TAG = "InvoiceRequestBuilder"
        // A two-digit month, a slash, then a four-digit year.
        private val TAX_PERIOD_FORMAT = DateTimeFormatter.ofPattern("MM/yyyy")

        /**
         * VAT rate shown for a cart line: zero when tax is off with a zero VAT group,
         * for diplomat lines and for lines with an exemption code; null for a line
         * whose own VAT group overrides the product's; else the product group's rate.
         */
        fun displayVatRate(cartItem: CartItem, isTaxEnabled: Boolean, zeroVatGroupId: Int?): BigDecimal? = when {
            // The first matching branch wins, so tax-off takes precedence over the diplomat and
            // exemption checks.
            !isTaxEnabled && zeroVatGroupId != null -> BigDecimal.ZERO
            cartItem.diplomatPrior != null -> BigDecimal.ZERO
            cartItem.vatGroupId != null ->
                if (!cartItem.vatExemptionCode.isNullOrBlank()) BigDecimal.ZERO else null
            else -> cartItem.product.vatGroup?.percentage?.toBigDecimalOrNull()
        }

        /**
         * Discount percent sent on a storno line. Where the original unit price is
         * known, the percent derived from it and the line total is used when it
         * agrees with the stored percent to [DISCOUNT_PERCENT_STORED_SCALE] decimals;
         * otherwise the stored percent is returned.
         */
        fun resolveDiscountPercent(line: InvoiceLineItem): Double {
            val salePct = line.discountPercent
            // Not an in-effect discount → report it as-is.
            if (salePct <= 0.0 || salePct >= 100.0) return salePct
            // In-effect discount, original taken from the copied unit price.
            val original = line.originalUnitPriceAfterVat
            // `!(original > 0.0)` also rejects NaN, which `original <= 0.0` would let through.
            if (original == null || !(original > 0.0)) return salePct
            val qty = abs(line.quantity)
            val paidTotal = abs(line.priceAfterVat)
            // These guards keep the division below away from zero.
            if (qty == 0.0 || paidTotal == 0.0) return salePct
            val nominalTotal = original * qty
            if (nominalTotal == 0.0) return salePct
            // Example: original 10.00, qty 3, paid 24.00 gives nominal 30.00 and 20%.
            val derived = (1.0 - paidTotal / nominalTotal) * 100.0
            if (derived.isInfinite() || derived.isNaN() || derived <= 0.0 || derived >= 100.0) return salePct
            // Agree to 2 dp (the line's stored precision) with the raw percent
            // before overriding — else fall back to the raw %.
            val derivedAt2dp = BigDecimal.valueOf(derived)
                .setScale(DISCOUNT_PERCENT_STORED_SCALE, RoundingMode.HALF_UP).toDouble()
            // Example: stored 33.33, original 3.00, qty 1, paid 2.00. Derived is 33.333…, which
            // rounds to 33.33 and matches, so the unrounded 33.333… is returned. If the rounded
            // value differs, the stored percent is kept.
            return if (abs(derivedAt2dp - salePct) > DISCOUNT_PERCENT_DERIVATION_EPSILON) {
                salePct
            } else if (abs(derived - salePct) < DISCOUNT_PERCENT_DERIVATION_EPSILON) {
                salePct // identical — skip the override
            } else {
                derived
            }
        }

        /**
         * Converts an invoice line into the negated line of a corrective (storno)
         * invoice. A discounted line is sent with its original unit price and the
         * resolved discount percent, so the corrective reverses the discount.
         */
        fun stornoLineItem(line: InvoiceLineItem): InvoiceRequest.LineItem {
            val resolvedDiscount = resolveDiscountPercent(line)
            // Uses the same bounds as resolveDiscountPercent, so 0% and 100% lines are not
            // reversed. At 100% the fallback at 186 would divide by zero.
            val discounted = line.discountPercent > 0.0 && line.discountPercent < 100.0
            // Original unit price of a discounted line: the stored one, else recovered
            // from the line total, else reverse-calculated from the discounted unit price.
            val recoveredOriginal = line.originalUnitPriceAfterVat?.takeIf { it > 0.0 }
            // The warning is logged only when no stored original price exists.
            val nominalUnit = if (discounted) {
                recoveredOriginal ?: run {
                    val original = recoverOriginalFromLineTotal(line)
                        ?: (line.unitPriceAfterVat / (1.0 - line.discountPercent / 100.0))
                    FileLogger.w(
                        TAG,
                        "STORNO RECOVERED ORIGINAL PRICE: originalUnitPriceAfterVat " +
                            "missing on a ${line.discountPercent}% discounted line — " +
                            "reverse-calculated $original from unitPriceAfterVat=" +
                            "${line.unitPriceAfterVat} so the CORRECTIVE reverses " +
                            "the discount (lineNumber=${line.lineNumber} " +
                            "code=${line.code} qty=${line.quantity})"
                    )
                    original
                }
            } else null

            // The quantity is always negative, even if the stored one already was. A missing VAT
            // group or measure unit is sent as 0.
            return InvoiceRequest.LineItem(
                productId = line.productId,
                name = line.name,
                code = line.code,
                barcode = line.barcode,
                quantity = (-abs(line.quantity)).toBigDecimal(),
                // Discounted line: the original unit price, so the discount is reversed.
                unitPriceWithVat = (nominalUnit ?: line.unitPriceAfterVat).toBigDecimal(),
                vatGroupId = line.vatGroup?.id ?: 0,
                measureUnitId = line.measureUnit?.id ?: 0,
                // Discounted line: the resolved percent; otherwise there is no discount to reverse.
                discountPercent = if (discounted) {
                    // BigDecimal.valueOf keeps the Double's decimal string, so a derived percent
                    // goes out unrounded.
                    BigDecimal.valueOf(resolvedDiscount)
                } else BigDecimal.ZERO,
                note = line.note
            )
        }

        /** Original unit price recovered from the line total, or null when it can't be. */
        private fun recoverOriginalFromLineTotal(line: InvoiceLineItem): Double? {
            val qty = abs(line.quantity)
            val paidTotal = abs(line.priceAfterVat)
            if (qty == 0.0 || paidTotal == 0.0) return null
            // Example: paid 24.00, qty 3, 20% gives 24 / (3 × 0.8) = 10.00.
            val original = paidTotal / (qty * (1.0 - line.discountPercent / 100.0))
            // A non-finite or non-positive result is returned as null so the caller falls back to
            // the unit-price reversal.
            return original.takeIf { !it.isInfinite() && !it.isNaN() && it > 0.0 }
        }

        /** Stored discount percent precision (decimal places). */
        const val DISCOUNT_PERCENT_STORED_SCALE = 2

        /**
         * Tolerated deviation between the stored percent and a price-derived
         * percent for the two to count as the same value.
         */
        const val DISCOUNT_PERCENT_DERIVATION_EPSILON = 1e-9
    }
}
