package me.jalvavia.ui.lezaljke

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.table.ReleaseChairRequest
import me.jalvavia.data.model.table.RoutingEnvelope
import me.jalvavia.data.model.table.TableStatus
import retrofit2.Response

/**
 * Releases [chair] for [LezaljkeViewModel]. The Retrofit call is built at invocation time, with a
 * fresh request id on every call.
 */
private class ChairReleaseFetch(
    private val viewModel: LezaljkeViewModel,
    private val chair: TableStatus,
) : suspend (CoroutineScope) -> Response<ApiResponse<RoutingEnvelope>> {
    /**
     * A new UUID is generated on each invocation, so invoking this again for a retry sends a
     * different request id rather than repeating the first one.
     */
    override suspend operator fun invoke(scope: CoroutineScope): Response<ApiResponse<RoutingEnvelope>> =
        viewModel.tableService.releaseChair(
            chair.id,
            ReleaseChairRequest(UUID.randomUUID().toString()),
        ).execute()
}
