package me.jalvavia.ui.lezaljke

import kotlinx.coroutines.CoroutineScope
import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.table.RentalArticle
import retrofit2.Response

/**
 * Fetches the rental articles for [LezaljkeViewModel]. The Retrofit call is built and executed
 * each time this is invoked.
 */
private class RentalArticlesFetch(
    private val viewModel: LezaljkeViewModel,
) : suspend (CoroutineScope) -> Response<ApiResponse<List<RentalArticle>>> {
    /**
     * With execute(), an HTTP error arrives as an unsuccessful Response, and a network failure as
     * a thrown IOException.
     */
    override suspend operator fun invoke(scope: CoroutineScope): Response<ApiResponse<List<RentalArticle>>> =
        viewModel.tableService.getRentalArticles().execute()
}
