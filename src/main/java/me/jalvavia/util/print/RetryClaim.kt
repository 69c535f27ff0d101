package me.jalvavia.util.print

/**
 * Outcome of claiming a print job at the start of a manual reprint.
 */
sealed interface RetryClaim {
    /** The claim succeeded. Safe to print. */
    data object Claimed : RetryClaim
    /** A print of this job is already in flight. Block, don't re-print. */
    data object InProgress : RetryClaim
    /** The job is already printed; re-printing would duplicate a paper. */
    data object AlreadyPrinted : RetryClaim
    /** The job could not be claimed. Fail closed (don't print). */
    data object Gone : RetryClaim
}
