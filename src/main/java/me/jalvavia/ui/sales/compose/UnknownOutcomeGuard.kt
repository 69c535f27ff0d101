/*
 * Holds at most one pending charge whose outcome is unknown, tied to a cart signature, and returns
 * it while it is within the time window. Callers arm it after an attempt and ask remindFor with
 * the current signature and clock. They disarm it once the outcome is settled. An expired charge
 * is cleared lazily during a lookup.
 */
package me.jalvavia.ui.sales.compose

import java.math.BigDecimal
import java.time.LocalTime

class UnknownOutcomeGuard(
    private val windowMillis: Long = DEFAULT_WINDOW_MILLIS,
) {
    /**
     * Volatile so that a write from one thread is visible to reads on other threads.
     */
    @Volatile
    private var armed: Armed? = null

    fun arm(cartSignature: String, amount: BigDecimal, attemptedAt: LocalTime, armedAtMillis: Long) {
        armed = Armed(cartSignature, amount, attemptedAt, armedAtMillis)
    }

    fun disarm() {
        armed = null
    }

    /**
     * Drops an armed charge stored under this exact cart.
     */
    fun disarmFor(cartSignature: String) {
        if (armed?.cartSignature == cartSignature) {
            armed = null
        }
    }

    /**
     * Returns a charge still applicable to [cartSignature], discarding expired state.
     */
    fun remindFor(cartSignature: String, nowMillis: Long): Armed? {
        val current = armed ?: return null
        // The expiry check is strict. With the default 600_000 window, a charge armed at 0 is
        // still returned at 600_000 and dropped at 600_001.
        if (nowMillis - current.armedAtMillis > windowMillis) {
            armed = null
            return null
        }
        // An unexpired charge for a different cart is kept, and only null is returned.
        return current.takeIf { it.cartSignature == cartSignature }
    }

    data class Armed(
        val cartSignature: String,
        val amount: BigDecimal,
        val attemptedAt: LocalTime,
        val armedAtMillis: Long,
    )

    data class SignatureLine(
        val productId: kotlin.Int,
        val quantity: BigDecimal,
        val unitPrice: BigDecimal,
        val discountPercent: BigDecimal,
        val vatGroupId: kotlin.Int?,
    )

    companion object {
        const val DEFAULT_WINDOW_MILLIS: Long = 600_000L

        /**
         * Lines are sorted as strings before being joined, so line order never changes the
         * signature.
         */
        fun signature(lines: List<SignatureLine>, globalDiscountPercent: Double): String =
            lines
                .map {
                    // Stripping trailing zeros makes 2.50 and 2.5 produce the same text, and a
                    // null VAT group becomes "-".
                    listOf(
                        it.productId,
                        it.quantity.stripTrailingZeros().toPlainString(),
                        it.unitPrice.stripTrailingZeros().toPlainString(),
                        it.discountPercent.stripTrailingZeros().toPlainString(),
                        it.vatGroupId ?: "-",
                    ).joinToString(":")
                }
                .sorted()
                .joinToString("|") +
                "|g=" + BigDecimal.valueOf(globalDiscountPercent).stripTrailingZeros().toPlainString()
    }
}
