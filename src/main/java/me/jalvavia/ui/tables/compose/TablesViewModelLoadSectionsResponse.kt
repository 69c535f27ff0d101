package me.jalvavia.ui.tables.compose

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.table.Section
import retrofit2.Response

/**
 * Runs the blocking Retrofit.execute() for the sections on Dispatchers.IO and returns the
 * completed Response.
 */
internal suspend fun TablesViewModel.loadSectionsResponse(businessUnitId: Int): Response<ApiResponse<List<Section>>> =
    withContext(Dispatchers.IO) { tableService.getSections(businessUnitId).execute() }
