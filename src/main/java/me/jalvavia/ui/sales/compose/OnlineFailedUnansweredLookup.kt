package me.jalvavia.ui.sales.compose

import android.os.SystemClock
import java.math.BigDecimal
import java.time.LocalTime

/**
 * Handles a sale whose outcome is unknown: arms the duplicate guard, remembers the
 * unanswered sale, shows the unknown-outcome prompt and starts the status lookup.
 */
internal class OnlineFailedUnansweredLookup(
    private val model: InvoiceViewModel,
    private val sale: InvoiceViewModel.UnansweredSale?,
    private val amount: BigDecimal,
    private val attemptedAt: LocalTime,
    private val canOpen: Boolean,
) {

    /**
     * The guard uses elapsedRealtime, which is monotonic and unaffected by wall-clock changes.
     * Without a cart signature no guard is armed.
     */
    operator fun invoke() {
        // Arms the guard for the signature of the submitted cart, if there is one.
        model.lastSubmittedCartSignature?.let { signature ->
            model.unknownOutcomeGuard.arm(signature, amount, attemptedAt, SystemClock.elapsedRealtime())
        }
        model.unansweredSale = sale
        // The submitted payment items are kept for a replay; the pending ones are dropped.
        model.unknownOutcomeReplayItems = model.lastSubmittedPaymentItems
        model.pendingPaymentItems = null
        // Success clears any loading or error state, so the outcome is reported through the prompt
        // instead.
        model._uiState.value = InvoiceUiState.Success
        model._unknownOutcomePrompt.value = UnknownOutcomePrompt(
            amount, attemptedAt, false, canOpen,
        )
        // The lookup starts last, after the unanswered sale and replay items are in place.
        model.startUnansweredLookup()
    }

}
