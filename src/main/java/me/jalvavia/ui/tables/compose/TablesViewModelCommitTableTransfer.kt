package me.jalvavia.ui.tables.compose

import java.util.UUID

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.jalvavia.data.model.table.TableStatus
import me.jalvavia.data.model.table.TransferTableRequest
import me.jalvavia.util.ApiErrorHelper
import me.jalvavia.util.NetworkErrorHandler
import me.jalvavia.util.stoLabel

/**
 * Commits a table transfer to [targetTable] via endpoint routing. The source table comes
 * from [state], which is expected to be TableTransferTargetPicking. On success the transfer
 * mode is reset and [onDone] is called; errors are shown as a toast.
 */
internal suspend fun TablesViewModel.commitTableTransfer(targetTable: TableStatus, state: TablesViewModel.TransferMode, onDone: () -> Unit) {
    try {
        val request = TransferTableRequest(
            targetTable.id,
            UUID.randomUUID().toString()
        )
        // If state is any other mode, this cast throws inside the try, so the failure becomes a
        // toast and the finally block still clears the in-flight flag.
        val fromTableId = (state as TablesViewModel.TransferMode.TableTransferTargetPicking).fromTableId
        val response = withContext(Dispatchers.IO) { tableService.transferTable(fromTableId, request).execute() }
        if (response.isSuccessful && response.body() != null) {
            val data = response.body()!!.data
            handlePostRoutedMutation(data, "Prenos stola", "Sto prenijet na ${stoLabel(targetTable.label)}")
            // The transfer mode is reset only on success. After an error the user stays in target
            // picking and can retry.
            _transferMode.value = TablesViewModel.TransferMode.None
            onDone()
        } else {
            val msg = ApiErrorHelper.reportHttpError(response, "transferTable", "Prenos stola nije uspio")
            _toast.value = TablesViewModel.Toast.Error(msg)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ApiErrorHelper.reportException(e, "TablesViewModel.transferTable")
        _toast.value = TablesViewModel.Toast.Error(NetworkErrorHandler.parseException(e).userMessage)
    } finally {
        // Clear the inFlight flag whether successful, rejected, or thrown.
        _transferInFlight.value = false
    }
}
