package me.jalvavia.util.print

import me.jalvavia.data.database.entity.PrintQueueEntry
import me.jalvavia.util.printer.PrintFailureRules
import me.jalvavia.util.printer.PrinterErrorKind

/**
 * Pure decision logic for [PrintQueueService]: which rows the operator may
 * claim, what a failed claim means for the retry path, how a driver error is
 * classified, what status a queue row moves to after a failed attempt, and
 * where the unprinted-invoices list starts. Nothing here touches Room or a
 * printer.
 */
object PrintQueueRules {
    /** Statuses from which the operator may claim a row. */
    private val CLAIMABLE_BY_OPERATOR = setOf("pending", "failed", "expired")

    /** True if the operator may print this row — see [CLAIMABLE_BY_OPERATOR]. */
    fun isClaimableByOperator(status: String?): Boolean = status in CLAIMABLE_BY_OPERATOR

    /**
     * Resolves the [RetryClaim] a retry should act on from the row's status
     * after a failed claim.
     *
     * @param statusAfterFailedClaim
     *   The row's status re-read after a failed claim; null if the row is gone.
     */
    fun retryClaimFor(statusAfterFailedClaim: String?): RetryClaim =
        when (statusAfterFailedClaim) {
            // A missing row and a dismissed row both end the retry. Any other status, including
            // pending, counts as still in progress.
            null, "dismissed" -> RetryClaim.Gone
            "printed" -> RetryClaim.AlreadyPrinted
            else -> RetryClaim.InProgress
        }

    /**
     * How a driver error is classified.
     */
    enum class ErrorVerdict { OPERATOR_CONDITION, PAPER_THEN_HANG, FAULT }

    /**
     * Classifies a driver error by its [PrinterErrorKind]: an operator
     * condition itself, an error while still waiting on the operator after
     * one (see [PrintFailureRules.isWaitingForOperator]), or a plain fault.
     *
     * @param kind
     *   The classified driver error.
     */
    fun errorVerdict(
        kind: PrinterErrorKind,
        lastOperatorConditionAtMs: Long,
        nowMs: Long,
    ): ErrorVerdict = when {
        // Checked first, so an operator condition is never reported as PAPER_THEN_HANG.
        kind.isOperatorCondition -> ErrorVerdict.OPERATOR_CONDITION
        PrintFailureRules.isWaitingForOperator(kind, lastOperatorConditionAtMs, nowMs) ->
            ErrorVerdict.PAPER_THEN_HANG
        else -> ErrorVerdict.FAULT
    }

    /**
     * The status a queue row takes after a failed attempt — `pending` while
     * retries remain, `failed` once 3 attempts are used up.
     */
    fun statusAfterFailedAttempt(attemptsBefore: Int): String =
        if (attemptsBefore + 1 >= 3) "failed" else "pending"

    /** Window start for the unprinted-invoices list, trailing the baseline. */
    fun unprintedListSince(baselineMs: Long, nowMs: Long): Long {
        // Example: a baseline 2 h ago gives now minus 26 h. A baseline 10 days ago gives now minus
        // 7 days, from the floor. A future baseline is clamped to now, giving now minus 1 day.
        val oneDayAgo = nowMs - 86_400_000L
        val effective = minOf(baselineMs, nowMs) - 86_400_000L
        return maxOf(effective, oneDayAgo - 86_400_000L * 6) // hard floor: 7 days back
    }

    /**
     * Drain cursor over the (createdAt, id) composite. The id handles
     * same-millisecond ties so a drained batch advances the cursor past its
     * own last row; the cursor never moves backwards.
     */
    data class DrainCursor(val createdAt: Long, val id: Long) {
        fun after(batch: List<PrintQueueEntry>): DrainCursor {
            // Taking the maximum makes batch order irrelevant. An empty batch leaves the cursor
            // unchanged.
            val last = batch.maxWithOrNull(compareBy({ it.createdAt }, { it.id }))
                ?: return this
            val next = DrainCursor(last.createdAt, last.id)
            // Keeps the cursor monotonic even if a batch holds only rows at or behind it.
            return if (next.isAheadOf(this)) next else this
        }

        private fun isAheadOf(other: DrainCursor): Boolean =
            createdAt > other.createdAt || (createdAt == other.createdAt && id > other.id)

        companion object {
            // The Long.MIN_VALUE pair sorts before any real (createdAt, id), so the first drain
            // starts from the oldest row.
            val START = DrainCursor(Long.MIN_VALUE, Long.MIN_VALUE)
        }
    }
}
