package me.jalvavia.ui.tables.compose

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.table.RoutingEnvelope
import me.jalvavia.data.model.table.TableStatus
import me.jalvavia.data.model.table.TransferUserRequest

import retrofit2.Response

/**
 * Sends the user transfer request for [table] on the IO dispatcher and returns the raw response.
 */
internal suspend fun TablesViewModel.transferUserCall(table: TableStatus, request: TransferUserRequest): Response<ApiResponse<RoutingEnvelope>> {
    // execute() blocks the thread, so it runs on the IO dispatcher. Status checks and exceptions
    // are left to the caller.
    return withContext(Dispatchers.IO) {
        tableService.transferUser(table.id, request).execute()
    }
}
