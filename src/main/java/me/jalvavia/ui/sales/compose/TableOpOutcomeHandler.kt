package me.jalvavia.ui.sales.compose

import kotlinx.coroutines.CoroutineScope

import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.sync.InvoiceSubmissionOutcome
import me.jalvavia.util.log.FileLogger

/**
 * Maps one table-op submission outcome to UI state. Only the success branch collapses the cart,
 * calls onSuccess and sets _tableOpDone; every other outcome leaves the cart as is and shows an
 * error.
 */
class TableOpOutcomeHandler(  private val outcome: InvoiceSubmissionOutcome,
            private val successText: String,
            private val viewModel: InvoiceViewModel,
            private val onSuccess: () -> Unit,
            // Used only for the diagnostic log lines.
            private val request: InvoiceRequest?,
            // Original outcome from the call site; its correlation id is
            // logged on RoutingTimeout when it was a Routed outcome.
            private val initialOutcome: InvoiceSubmissionOutcome) { suspend operator fun invoke(scope: CoroutineScope) { when {
            outcome is InvoiceSubmissionOutcome.Online.Success ||
            outcome is InvoiceSubmissionOutcome.Online.RoutedSuccess -> {
                FileLogger.i("InvoiceViewModel", "Table op success: $successText")
                // Print the receipt here when the routed op asks the source
                // terminal to print it and an invoice for local print exists.
                if (outcome is InvoiceSubmissionOutcome.Online.RoutedSuccess &&
                    outcome.routing.printedAt == "source" &&
                    outcome.routing.invoiceForLocalPrint != null
                ) {
                    viewModel.printRoutedSourceReceipt(outcome.routing)
                }
                // The success state is set first and _tableOpDone last, after onSuccess has run.
                viewModel._uiState.value = InvoiceUiState.Success
                viewModel.collapseCart()
                onSuccess()
                viewModel._tableOpDone.value = true
            }
            // The routed op was rejected by the main terminal; its error
            // text is shown as is. "uključen" marks inputs already consumed
            // by another invoice.
            outcome is InvoiceSubmissionOutcome.Online.RoutedFailed -> {
                val msg = outcome.routing.error ?: "Glavni terminal je odbio operaciju"
                // This flag only goes into the log line and does not change what the user sees.
                val already = msg.contains("uključen", ignoreCase = true)
                FileLogger.e(
                    "InvoiceViewModel",
                    "Table op RoutedFailed (corrId=${outcome.routing.correlationId}): $msg " +
                            "[invType=${request?.invType} tableId=${request?.tableId} " +
                            "ikofs=${request?.selectedOrderIkofs} alreadyConsumed?=$already " +
                            "winnerInvNum=${outcome.routing.invoiceNumber}]")
                viewModel._uiState.value = InvoiceUiState.Error(msg)
                // Pull fresh open orders so the list matches the main terminal.
                if (viewModel.tableMode != null) viewModel.refreshOpenOrders()
            }
            // A plain Routed outcome here means no final answer arrived, so it is shown as a retry
            // prompt.
            outcome is InvoiceSubmissionOutcome.Online.Routed -> {
                viewModel._uiState.value = InvoiceUiState.Error("Glavni terminal ne odgovara — pokušajte ponovo")
            }
            outcome is InvoiceSubmissionOutcome.Online.Failed -> {
                // A null or blank fiscal message falls back to the status, e.g. "Greška: HTTP
                // 500".
                val msg = outcome.fiscalError.message?.takeIf { it.isNotBlank() } ?: "Greška: HTTP ${outcome.httpStatus}"
                viewModel._uiState.value = InvoiceUiState.Error(msg)
            }
            // Table ops cannot be queued offline, so a pending outcome is reported as an error.
            outcome is InvoiceSubmissionOutcome.Offline.Pending -> {
                viewModel._uiState.value =
                    InvoiceUiState.Error("Glavni terminal nije dostupan offline")
            }
            outcome is InvoiceSubmissionOutcome.Rejected.OfflineExpired -> {
                viewModel._uiState.value = InvoiceUiState.Error(outcome.message)
            }
            outcome is InvoiceSubmissionOutcome.Rejected.Held -> {
                viewModel._uiState.value = InvoiceUiState.Error(outcome.message)
            }
            outcome is InvoiceSubmissionOutcome.Rejected.RoutingTimeout -> {
                // Give up without reconciling; only log and show a retry message.
                FileLogger.w("InvoiceViewModel",
                    "Table op RoutingTimeout — gave up, NO reconcile. invType=${request?.invType} " +
                            "tableId=${request?.tableId} " +
                            "corrId=${(initialOutcome as? InvoiceSubmissionOutcome.Online.Routed)?.correlationId} " +
                            "ikofs=${request?.selectedOrderIkofs}")
                viewModel._uiState.value = InvoiceUiState.Error(
                    "Glavni terminal ne odgovara. Pokušajte ponovo za par minuta.")
            }
            outcome is InvoiceSubmissionOutcome.Rejected.UnknownRoutingStatus -> {
                // Surface the raw status value from the main terminal.
                viewModel._uiState.value = InvoiceUiState.Error(
                    "Nepoznat status sa glavnog terminala (${outcome.status}).")
            }
            outcome is InvoiceSubmissionOutcome.Rejected.FatalError -> {
                viewModel._uiState.value = InvoiceUiState.Error(outcome.message)
            }
            else -> { }
        }
    }
}
