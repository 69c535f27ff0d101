package me.jalvavia.ui.sales.compose

import me.jalvavia.util.print.RetryClaim
import me.jalvavia.util.printer.PrintFailureRules
import me.jalvavia.util.printer.PrinterCondition
import me.jalvavia.util.printer.PrinterConditionReport
import me.jalvavia.util.printer.PrinterErrorKind

/**
 * The decisions taken while the "Štampam…" dialog is on screen - all of them pure
 * functions of their inputs.
 */
object SaleDialogPrint {

    /**
     * 10_000 ms, that is ten seconds.
     */
    const val NO_ANSWER_NOTICE_MS = 10_000L

    /**
     * The dialog's verdict once the print is known to have reached the printer.
     *
     * `afterFailure` must answer "did this print go wrong at all, however the
     * failure was later resolved" - not "is a failure presently unresolved".
     * A resolved paper-out gets its own wording.
     */
    fun printedStatus(afterFailure: Boolean, lastFailure: PrinterCondition?): String =
        when {
            // This branch must stay above the plain `afterFailure` one, or a resolved paper-out
            // would never get its own wording.
            afterFailure && lastFailure == PrinterCondition.PAPER_OUT ->
                "✓ Papir ubačen — račun je odštampan"
            afterFailure -> "✓ Račun je odštampan"
            else -> "✓ Štampano uspješno"
        }

    /**
     * The printer's condition, but only from an observed-only report last seen at
     * or after the instant the dialog's own print began, so an earlier condition
     * replayed to a new collector is ignored.
     */
    fun observedDuring(
        report: PrinterConditionReport?,
        printStartedAtMs: Long,
    ): PrinterCondition? =
        report
            ?.takeIf { it.observedOnly && it.lastSeenMs >= printStartedAtMs }
            ?.condition

    /** Why a condition is being released - and so whether the waiting costs an attempt. */
    enum class Release(val waits: Boolean, val why: String) {
        /** Not a printer malfunction but a printer waiting on a person: never an attempt. */
        OPERATOR(
            true,
            "the printer waits for a person, released without spending an attempt",
        ),
        /** `NOT_RESPONDING` shortly after a paper-out: treated as the paper condition. */
        PAPER_THEN_HANG(
            true,
            "NOT_RESPONDING within 10 min of " +
                "a paper-out, treated as the paper condition — released without spending an attempt",
        ),
        /** Everything else: a fault, counted as one attempt. */
        FAULT(false, "a fault, released with one attempt counted"),
    }

    /**
     * Decides whether releasing this failure costs an attempt, using the error kind and when an
     * operator condition was last seen.
     */
    fun release(
        kind: PrinterErrorKind,
        lastOperatorConditionAtMs: Long,
        nowMs: Long,
    ): Release =
        when {
            // Every kind that `isWaitingForOperator` rejects is a fault, even one flagged
            // `isOperatorCondition`. The two branches below only split the waiting cases.
            !PrintFailureRules.isWaitingForOperator(kind, lastOperatorConditionAtMs, nowMs) ->
                Release.FAULT
            // The printer itself reports a condition that needs a person.
            kind.isOperatorCondition -> Release.OPERATOR
            // Otherwise the hang follows a recent paper-out.
            else -> Release.PAPER_THEN_HANG
        }

    /** Where the failure dialog's "Pokušaj ponovo" takes the operator. */
    enum class RetryRoute {
        /** The row was claimed here: print directly. */
        PRINT_HERE,
        /** Leave the print to the queue. */
        HAND_TO_QUEUE,
        /** The receipt is already printed: nothing more to print. */
        ALREADY_PRINTED,
        /** Another attempt is in progress: let the queue finish it. */
        WAIT_FOR_QUEUE,
        /** There is no row to claim: print without bookkeeping. */
        PRINT_WITHOUT_ROW,
    }

    /**
     * Picks the route in priority order: whether printing here is possible, then whether a row
     * exists, then the claim result.
     */
    fun retryRoute(
        hasRow: Boolean,
        claim: RetryClaim?,
        canPrintHere: Boolean,
    ): RetryRoute = when {
        // Checked first, so even a `Claimed` row goes to the queue when printing here is not
        // possible.
        !canPrintHere -> RetryRoute.HAND_TO_QUEUE
        // Checked before the claim, so without a row any claim value is ignored.
        !hasRow -> RetryRoute.PRINT_WITHOUT_ROW
        else -> when (claim) {
            RetryClaim.Claimed -> RetryRoute.PRINT_HERE
            RetryClaim.AlreadyPrinted -> RetryRoute.ALREADY_PRINTED
            RetryClaim.InProgress -> RetryRoute.WAIT_FOR_QUEUE
            // The row has disappeared, so this route prints without bookkeeping, the same as
            // having no row at all.
            RetryClaim.Gone -> RetryRoute.PRINT_WITHOUT_ROW
            // No claim could be made: leave it to the queue.
            null -> RetryRoute.HAND_TO_QUEUE
        }
    }

    /** Whether the queue printed the receipt this dialog was waiting on paper for. */
    fun queuePrintedIt(rowStatus: String?, awaitingPaper: Boolean): Boolean =
        awaitingPaper && rowStatus == "printed"

    /**
     * The condition to keep after a queue attempt: the current report's condition
     * unless that report is observed-only or carries none, otherwise [previous].
     */
    fun conditionAfterQueueAttempt(
        current: PrinterConditionReport?,
        previous: PrinterCondition?,
    ): PrinterCondition? =
        current
            ?.takeUnless { it.observedOnly }
            ?.condition
            ?: previous

    /**
     * A failure outcome as a condition and message pair; either part may be null when unknown.
     */
    data class Failure(
        /** The condition behind the failure, if one is known. */
        val condition: PrinterCondition?,
        /** The diagnostic message for the failure, if any. */
        val message: String?,
    )
}
