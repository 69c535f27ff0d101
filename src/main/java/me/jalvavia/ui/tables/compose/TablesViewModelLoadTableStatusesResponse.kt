package me.jalvavia.ui.tables.compose

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.table.TableStatus
import retrofit2.Response

/**
 * Blocking Retrofit.execute() for the table statuses on Dispatchers.IO — only the completed
 * Response is returned.
 */
internal suspend fun TablesViewModel.loadTableStatusesResponse(sectionId: Int): Response<ApiResponse<List<TableStatus>>> =
    withContext(Dispatchers.IO) { tableService.getTableStatus(sectionId).execute() }
