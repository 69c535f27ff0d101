/*
 * Synchronously requests the terminals list, returning it, or null when the server answers
 * unsuccessfully.
 */
package me.jalvavia.ui.reports

import java.util.concurrent.TimeUnit

import me.jalvavia.data.model.Terminal

private fun loadServerTerminals(
    vm: ReportsViewModel,
    offlineMode: Boolean,
    timeoutSec: Long
): List<Terminal>? {
    val call = vm.authService.getAvailableTerminals(null, null)
    // Only offline mode caps the whole call at the given seconds.
    if (offlineMode) {
        call.timeout().timeout(timeoutSec, TimeUnit.SECONDS)
    }
    val response = call.execute()
    // A missing body, data or terminals field also yields null.
    return if (response.isSuccessful) response.body()?.data?.terminals else null
}
