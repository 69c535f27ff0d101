package me.jalvavia.ui.invoices

/**
 * Where the storno dialog is in its lifecycle.
 */
sealed interface StornoStage {
    /** Waiting for the operator to confirm the storno. */
    data object Confirm : StornoStage

    /** The storno is being submitted. */
    data class Running(
        val fiscalized: Boolean,
        val routed: Boolean = false,
    ) : StornoStage

    /**
     * The storno #[stornoNumber] (id [stornoId]) is final.
     */
    data class Done(
        val stornoId: Int?,
        val stornoNumber: String?,
        /** Outcome of printing the storno, if any. */
        val print: ReceiptPrintOutcome?,
    ) : StornoStage

    /** The storno failed with [message]; [definite] tells whether the failure is final. */
    data class Failed(val message: String, val definite: Boolean) : StornoStage
}
