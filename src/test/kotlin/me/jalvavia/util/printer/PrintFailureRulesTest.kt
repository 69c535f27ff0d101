package me.jalvavia.util.printer

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PrintFailureRulesTest {
    private val now = 1_000_000_000L

    @Test
    fun operatorConditionsAlwaysWaitOnAPerson() {
        for (kind in listOf(PrinterErrorKind.PAPER_OUT, PrinterErrorKind.COVER_OPEN, PrinterErrorKind.OVERHEATED)) {
            assertTrue(kind.name, PrintFailureRules.isWaitingForOperator(kind, 0L, now))
        }
    }

    @Test
    fun aHangCountsAsThePaperConditionOnlyWithinTenMinutesOfIt() {
        val kind = PrinterErrorKind.NOT_RESPONDING
        assertTrue(PrintFailureRules.isWaitingForOperator(kind, now - 9 * 60_000L, now))
        assertTrue(PrintFailureRules.isWaitingForOperator(kind, now - 10 * 60_000L, now))
        assertFalse(PrintFailureRules.isWaitingForOperator(kind, now - 10 * 60_000L - 1, now))
        // 0 = no operator condition since the last successful print.
        assertFalse(PrintFailureRules.isWaitingForOperator(kind, 0L, now))
    }

    @Test
    fun aGenericErrorIsAFaultEvenRightAfterAPaperOut() {
        assertFalse(PrintFailureRules.isWaitingForOperator(PrinterErrorKind.GENERIC, now - 1_000L, now))
    }
}
