package me.jalvavia.ui.lezaljke

import kotlinx.coroutines.CoroutineScope
import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.table.Section
import retrofit2.Response

/**
 * Fetches the sections of the session's business unit for [LezaljkeViewModel]. The Retrofit
 * call is built and executed each time this is invoked.
 */
private class SectionsFetch(
    private val viewModel: LezaljkeViewModel,
) : suspend (CoroutineScope) -> Response<ApiResponse<List<Section>>> {
    /**
     * businessUnitId is read at each invocation, so a rerun uses the session's current unit.
     * execute() blocks until the response arrives.
     */
    override suspend operator fun invoke(scope: CoroutineScope): Response<ApiResponse<List<Section>>> =
        viewModel.tableService.getSections(viewModel.sessionManager.getBusinessUnitId()).execute()
}
