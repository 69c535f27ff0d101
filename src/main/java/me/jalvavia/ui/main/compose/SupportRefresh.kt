package me.jalvavia.ui.main.compose

import me.jalvavia.ui.support.SupportHomeModel

/** Refreshes the support model if its data is stale. */
internal class SupportRefresh(
    private val supportModel: SupportHomeModel,
) {
    /**
     * Suspends until the model's staleness check and any refresh finish.
     */
    suspend operator fun invoke() {
        supportModel.refreshIfStale()
    }
}
