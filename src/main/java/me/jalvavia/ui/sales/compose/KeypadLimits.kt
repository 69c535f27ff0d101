package me.jalvavia.ui.sales.compose

import java.math.BigDecimal

/**
 * Allowed decimal places and maximum value per keypad use.
 */
data class KeypadLimits(val decimals: Int, val max: BigDecimal) {
    companion object {
        /**
         * Quantity "12.345" is accepted, but "12.3456" and "100000" are rejected.
         */
        val QUANTITY = KeypadLimits(decimals = 3, max = BigDecimal("99999"))
        val PRICE = KeypadLimits(decimals = 2, max = BigDecimal("999999.99"))

        // Percent (0–100).
        val PERCENT = KeypadLimits(decimals = 2, max = BigDecimal("100"))

        // Cash deposit amount.
        val DEPOSIT = KeypadLimits(decimals = 2, max = BigDecimal("999999.99"))

        // Change-due amount; same cap as the deposit, named separately per call site.
        val CHANGE = KeypadLimits(decimals = 2, max = BigDecimal("999999.99"))
    }
}
