package me.jalvavia.ui.tables.compose

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jalvavia.data.model.table.TableStatus
import me.jalvavia.data.model.table.TransferUserRequest
import me.jalvavia.ui.tables.compose.TablesViewModel.TransferMode
import me.jalvavia.util.ApiErrorHelper
import me.jalvavia.util.NetworkErrorHandler
import me.jalvavia.util.stoLabel
import me.jalvavia.util.log.FileLogger

/**
 * Sends the user transfer of [table] to [targetUserId] and surfaces the outcome.
 *
 * On success the routed mutation is handled, transfer mode is left and [onDone] runs. A refused
 * or failed request puts its message into [_userTransferError] so the dialog can show it.
 * [_transferInFlight] is cleared in every case.
 */
suspend fun TablesViewModel.commitUserTransfer(targetUserId: Int, table: TableStatus, onDone: () -> Unit) {
    try {
        // A new random token is made on every call, so each commit sends a different token, even
        // for the same table and target.
        val request = TransferUserRequest(targetUserId = targetUserId, routingIdempotencyKey = UUID.randomUUID().toString())
        val resp = withContext(Dispatchers.IO) { transferUserCall(table, request) }
        // A successful status with an empty body is also treated as refused. This keeps the `!!`
        // below from ever throwing.
        if (!resp.isSuccessful || resp.body() == null) {
            FileLogger.w("TablesViewModel", "Prenos korisnika: request refused (HTTP ${resp.code()}) — said in the dialog, which stays open")
            _userTransferError.value = ApiErrorHelper.reportHttpError(resp, "transferUser", "Prenos korisnika nije uspio")
            // Returning here skips the transfer-mode reset and onDone, so the dialog stays open
            // with the error. The finally block still clears the in-flight flag.
            return
        }
        handlePostRoutedMutation(
            resp.body()!!.data,
            "Prenos korisnika",
            "${stoLabel(table.label)} prenijet na drugog korisnika",
        )
        // Transfer mode is left before onDone runs, so the callback already sees
        // TransferMode.None.
        _transferMode.value = TransferMode.None
        onDone()
    } catch (ce: CancellationException) {
        // Cancellation is rethrown rather than shown as a failure. This catch must stay ahead of
        // the Exception catch, or cancellation would land in the dialog.
        throw ce
    } catch (e: Exception) {
        ApiErrorHelper.reportException(e, "TablesViewModel.transferUser")
        FileLogger.w("TablesViewModel", "Prenos korisnika: request failed (${e.javaClass.simpleName}) — said in the dialog, which stays open")
        _userTransferError.value = NetworkErrorHandler.parseException(e).userMessage
    } finally {
        _transferInFlight.value = false
    }
}
