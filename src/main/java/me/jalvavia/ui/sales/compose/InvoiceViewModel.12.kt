package me.jalvavia.ui.sales.compose

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.bugsnag.android.Bugsnag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.sync.InvoiceSubmissionOutcome
import me.jalvavia.data.sync.InvoiceSubmissionService
import me.jalvavia.util.log.FileLogger

// This file shows part of the class InvoiceViewModel. This part routes an invoice
// submission outcome to the matching handler and updates the UI state.
// Members used here, declared in other parts:
//   private suspend fun onSubmissionSuccess(response: InvoiceResponse, lineItems: List<InvoiceRequest.LineItem>, payments: List<InvoiceRequest.PaymentItem>)
//   private suspend fun onOnlineFailed(outcome: InvoiceSubmissionOutcome.Online.Failed, request: InvoiceRequest)
//   class UnansweredSale
//   by name only: onOfflinePending, onRoutedSuccess
class InvoiceViewModel(application: Application) : AndroidViewModel(application) {

    private val database = AtlasDatabase.getInstance(application)
    private val apiClient = ApiClient(application)
    private val sessionManager = SessionManager(application)
    private val invoiceSubmissionService = InvoiceSubmissionService(database, apiClient)

    private val _uiState = MutableStateFlow<InvoiceUiState>(InvoiceUiState.Idle)

    /**
     * Blocks a re-submit of the same sale while its outcome is unknown.
     * It is disarmed for the last submitted cart once a success or an
     * offline-pending outcome arrives.
     */
    private val unknownOutcomeGuard = UnknownOutcomeGuard()

    /**
     * The sale whose outcome is still unknown, pinned for the cashier banner.
     * Cleared when a success or offline-pending outcome arrives for the same cart.
     */
    private var unansweredSale: UnansweredSale? = null

    /**
     * This is the key the guard and the pinned sale are matched against. Null means no cart has
     * been submitted yet.
     */
    private var lastSubmittedCartSignature: String? = null

    private suspend fun handleSubmissionOutcome(
        outcome: InvoiceSubmissionOutcome,
        request: InvoiceRequest,
        lineItems: List<InvoiceRequest.LineItem>,
        payments: List<InvoiceRequest.PaymentItem>
    ) {
        // Keep the guard in lock-step with the outcome: an online success, a
        // routed success or an offline-pending result disarms it for the last
        // submitted cart. Failed and rejected outcomes leave it armed.
        if (outcome is InvoiceSubmissionOutcome.Online.Success ||
            outcome is InvoiceSubmissionOutcome.Online.RoutedSuccess
        ) {
            // When no cart signature has been recorded, nothing is disarmed and any pinned sale
            // stays pinned.
            lastSubmittedCartSignature?.let { signature ->
                unknownOutcomeGuard.disarmFor(signature)
                // The pinned sale is this cart; the cashier banner no longer needs it.
                if (unansweredSale?.cartSignature == signature) unansweredSale = null
            }
        }
        // Offline-pending counts as an answer: the sale is queued locally, so a re-submit would
        // duplicate it.
        if (outcome is InvoiceSubmissionOutcome.Offline.Pending) {
            lastSubmittedCartSignature?.let { signature ->
                unknownOutcomeGuard.disarmFor(signature)
                if (unansweredSale?.cartSignature == signature) unansweredSale = null
            }
        }

        // Outcomes not listed fall into the empty else branch and leave the UI state unchanged.
        when (outcome) {
            is InvoiceSubmissionOutcome.Online.Success ->
                onSubmissionSuccess(outcome.response, lineItems, payments)
            is InvoiceSubmissionOutcome.Online.Routed -> {
                FileLogger.i(TAG, "Routed to main terminal — polling correlationId=${outcome.correlationId}")
                val polled = invoiceSubmissionService.pollRouting(
                    outcome.correlationId, outcome.preSigned
                )
                // The polled result re-enters this handler, so a routed success disarms the guard
                // above and goes to onRoutedSuccess. The Routed outcome itself never disarms it.
                handleSubmissionOutcome(polled, request, lineItems, payments)
            }
            is InvoiceSubmissionOutcome.Online.RoutedSuccess ->
                onRoutedSuccess(outcome, request, lineItems, payments)
            is InvoiceSubmissionOutcome.Online.RoutedFailed -> {
                FileLogger.e(TAG, "Routed invoice FAILED: ${outcome.routing.error}")
                // UI state is always written on the main dispatcher, even though this handler may
                // run elsewhere.
                withContext(Dispatchers.Main) {
                    _uiState.value = InvoiceUiState.Error(
                        outcome.routing.error ?: "Glavni terminal je odbio operaciju."
                    )
                }
            }
            is InvoiceSubmissionOutcome.Online.Failed ->
                onOnlineFailed(outcome, request)
            is InvoiceSubmissionOutcome.Offline.Pending ->
                onOfflinePending(outcome, request, lineItems, payments)
            is InvoiceSubmissionOutcome.Rejected.OfflineExpired -> {
                FileLogger.e(TAG, "Rejected — offline expired: ${outcome.message}")
                withContext(Dispatchers.Main) {
                    _uiState.value = InvoiceUiState.Error(outcome.message)
                }
            }
            is InvoiceSubmissionOutcome.Rejected.Held -> withContext(Dispatchers.Main) {
                // Held rejections show their own message and are not logged.
                _uiState.value = InvoiceUiState.Error(outcome.message)
            }
            is InvoiceSubmissionOutcome.Rejected.FatalError -> {
                // Only outcomes carrying a throwable are reported to Bugsnag. A message-only fatal
                // error is just logged to the file.
                if (outcome.cause != null) {
                    FileLogger.e(TAG, "Rejected — fatal: ${outcome.message}", outcome.cause)
                    Bugsnag.notify(outcome.cause) { event ->
                        event.addMetadata("invoice", "action", "submit:fatal")
                        event.addMetadata("invoice", "terminalId", sessionManager.getTerminalId())
                        // Returning true from the callback keeps the event, so it is sent. False
                        // would discard it.
                        true
                    }
                } else {
                    FileLogger.e(TAG, "Rejected — fatal: ${outcome.message}")
                }
                withContext(Dispatchers.Main) {
                    _uiState.value = InvoiceUiState.Error(outcome.message)
                }
            }
            is InvoiceSubmissionOutcome.Rejected.RoutingTimeout ->
                withContext(Dispatchers.Main) {
                    // A timeout carries no message of its own, so a fixed retry hint is shown and
                    // nothing is logged.
                    _uiState.value = InvoiceUiState.Error(
                        "Glavni terminal ne odgovara. Pokušajte ponovo za par minuta."
                    )
                }
            is InvoiceSubmissionOutcome.Rejected.UnknownRoutingStatus -> {
                FileLogger.w(TAG, "Routed invoice unknown status=${outcome.status}")
                withContext(Dispatchers.Main) {
                    _uiState.value = InvoiceUiState.Error(
                        "Nepoznat status sa glavnog terminala (${outcome.status})."
                    )
                }
            }
            else -> {}
        }
    }

    companion object {
        private const val TAG = "InvoiceViewModel"
    }
}
