package me.jalvavia.ui.lezaljke

import kotlinx.coroutines.CoroutineScope
import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.table.TableStatus
import retrofit2.Response

/**
 * Fetches the chair statuses of one section for [LezaljkeViewModel]. The Retrofit call is built
 * and executed each time this is invoked.
 */
private class TableStatusFetch(
    private val viewModel: LezaljkeViewModel,
    private val sectionId: Int,
) : suspend (CoroutineScope) -> Response<ApiResponse<List<TableStatus>>> {
    /**
     * execute() runs the call synchronously on the calling thread. A network failure throws
     * IOException, while an HTTP error code comes back as a Response.
     */
    override suspend operator fun invoke(scope: CoroutineScope): Response<ApiResponse<List<TableStatus>>> =
        viewModel.tableService.getTableStatus(sectionId).execute()
}
