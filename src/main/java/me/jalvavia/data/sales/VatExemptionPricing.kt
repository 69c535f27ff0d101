package me.jalvavia.data.sales

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Preračun cijena stavki pri prelasku između oslobođenja od PDV-a i pune PDV tarife.
 */
object VatExemptionPricing {
    private val HUNDRED: BigDecimal = BigDecimal(100)

    /** Cijena bez PDV-a, na 4 decimale. */
    fun withoutVat(
        price: BigDecimal,
        ratePercent: BigDecimal
    ): BigDecimal {
        // Four decimals keep the net price precise: 121 at 21% gives 121 × 100 / 121 = 100.0000.
        return price.multiply(HUNDRED).divide(HUNDRED.add(ratePercent), 4, RoundingMode.HALF_UP)
    }

    /** Cijena sa PDV-om, na 2 decimale. */
    fun withVat(
        price: BigDecimal,
        ratePercent: BigDecimal
    ): BigDecimal {
        // Rounded to cents: 99.99 at 20% gives 119.988, which is stored as 119.99.
        return price.multiply(HUNDRED.add(ratePercent)).divide(
            HUNDRED,
            2,
            RoundingMode.HALF_UP
        )
    }

    /**
     * Cijena poslije prelaska, ili `null` ako se režim mijenja a sopstvena tarifa nije poznata.
     */
    fun priceAfterSwitch(
        price: BigDecimal,
        wasExempt: Boolean,
        toExempt: Boolean,
        ownRatePercent: BigDecimal?,
    ): BigDecimal? = when {
        // An unchanged regime returns the price as is, even with an unknown rate, which matches
        // canSwitch.
        wasExempt == toExempt -> price
        ownRatePercent == null -> null
        toExempt -> withoutVat(price, ownRatePercent)
        else -> withVat(price, ownRatePercent)
    }

    /** Prelazak je moguć ako se režim ne mijenja ili je sopstvena tarifa poznata. */
    fun canSwitch(
        wasExempt: Boolean,
        toExempt: Boolean,
        ownRateKnown: Boolean,
    ): Boolean = wasExempt == toExempt || ownRateKnown
}
