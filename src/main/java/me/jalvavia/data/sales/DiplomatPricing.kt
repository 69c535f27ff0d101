package me.jalvavia.data.sales

import java.math.BigDecimal
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.DiplomatLinePrior

object DiplomatPricing {

    const val NO_ZERO_GROUP_MESSAGE =
        "Za prodaju diplomati potrebna je PDV grupa 0% bez oslobođenja."

    /** Unknown native rate must fail closed. */
    const val UNKNOWN_RATE_MESSAGE =
        "PDV stopa artikla nije poznata — obrišite stavku i dodajte je ponovo."

    const val TABLE_ORDERS_WITH_VAT_MESSAGE =
        "Diplomata se bira prije prve porudžbine — porudžbine ovog stola su već fiskalizovane sa PDV-om. " +
            "Stornirajte ih i pošaljite ponovo uz diplomatu."

    /** Names the line when a zero group exists, otherwise reports the missing zero group. */
    fun offRateMessage(line: CartItem, zeroGroupKnown: Boolean): String =
        if (zeroGroupKnown) unknownRateMessage(line) else NO_ZERO_GROUP_MESSAGE

    /** Name the line so the cashier knows what to delete. */
    fun unknownRateMessage(line: CartItem): String =
        "${line.product.name}: $UNKNOWN_RATE_MESSAGE"

    /** Trimmed tax card number; null = not a diplomat customer. */
    fun cardOf(buyer: Contact?): String? =
        buyer?.taxCardNumber?.trim()?.takeIf { it.isNotEmpty() }

    fun isDiplomat(buyer: Contact?): Boolean = cardOf(buyer) != null

    fun isOnDiplomatRate(line: CartItem): Boolean = line.diplomatPrior != null

    /** Rewrite the cart to the 0% rate. */
    fun apply(
        cart: List<CartItem>,
        zeroVatGroupId: Int?,
        ownRate: (CartItem) -> BigDecimal?,
    ): Switch {
        // Checked before any line is touched, so a missing zero group leaves the cart unchanged.
        if (zeroVatGroupId == null) return Switch.NoZeroGroup
        // The return inside map is non-local: the first line with an unknown rate abandons the
        // whole switch, so the cart is never left half converted.
        val lines = cart.map { line ->
            applyLine(line, zeroVatGroupId, ownRate) ?: return Switch.UnknownRate(line)
        }
        return Switch.Applied(lines)
    }

    /** Null when the own rate is unknown — caller fails closed. Idempotent. */
    fun applyLine(
        line: CartItem,
        zeroVatGroupId: Int,
        ownRate: (CartItem) -> BigDecimal?,
    ): CartItem? {
        // Returning the line as is keeps apply idempotent, so VAT is never stripped twice.
        if (line.diplomatPrior != null) return line   // already on the diplomat rate
        val alreadyExempt = line.vatGroupId != null && !line.vatExemptionCode.isNullOrBlank()
        // An exempt line's price already carries no VAT, so its rate is recorded as zero and
        // ownRate is not asked. The elvis applies only to the ownRate branch.
        val rate = if (alreadyExempt) BigDecimal.ZERO else ownRate(line) ?: return null
        // A zero rate keeps the exact price, with no division round trip.
        val newPrice = if (rate.signum() == 0) line.unitPrice
        else VatExemptionPricing.withoutVat(line.unitPrice, rate)
        return line.copy(
            unitPrice = newPrice,
            vatGroupId = zeroVatGroupId,
            vatExemptionCode = null,   // 0% is not an exemption
            diplomatPrior = DiplomatLinePrior(
                vatGroupId = line.vatGroupId,
                vatExemptionCode = line.vatExemptionCode,
                unitPrice = line.unitPrice,
                ratePercent = rate,
                diplomatPrice = newPrice,
            ),
        )
    }

    fun restore(cart: List<CartItem>): List<CartItem> = cart.map(::restoreLine)

    /**
     * Undo one line without reversing its base on cashier edits. If the
     * price was untouched, restore the exact original (no VAT round-trip
     * drift); if edited, re-impose the captured rate on the new base.
     */
    fun restoreLine(line: CartItem): CartItem {
        val p = line.diplomatPrior ?: return line
        val restoredPrice = when {
            // compareTo rather than equals, because BigDecimal equals also compares scale, so 10.0
            // and 10.00 would count as edited.
            line.unitPrice.compareTo(p.diplomatPrice) == 0 -> p.unitPrice   // untouched
            p.ratePercent.signum() == 0 -> line.unitPrice                   // exempt base was VAT-free
            else -> VatExemptionPricing.withVat(line.unitPrice, p.ratePercent)
        }
        return line.copy(
            unitPrice = restoredPrice,
            vatGroupId = p.vatGroupId,
            vatExemptionCode = p.vatExemptionCode,
            diplomatPrior = null,
        )
    }

    /** First line still on its own rate, or null. */
    fun firstLineOffDiplomatRate(cart: List<CartItem>): CartItem? =
        cart.firstOrNull { it.diplomatPrior == null }

    /**
     * Did any fiscalised order on this table put VAT on the receipt?
     * Without line rates, falls back to the total VAT amount.
     */
    fun orderWentWithVat(lineVatRates: List<Double>, totalVatAmount: Double): Boolean {
        // With no line rates, only the total decides. Any nonzero value, including a negative one,
        // counts as VAT.
        if (lineVatRates.isEmpty()) return BigDecimal.valueOf(totalVatAmount).signum() != 0
        return lineVatRates.any { BigDecimal.valueOf(it).signum() != 0 }
    }

    sealed interface Switch {
        data class Applied(val cart: List<CartItem>) : Switch
        data object NoZeroGroup : Switch
        data class UnknownRate(val line: CartItem) : Switch
    }
}
