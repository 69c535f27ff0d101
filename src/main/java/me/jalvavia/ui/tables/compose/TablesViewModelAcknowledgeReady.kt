/*
 * Acknowledges ready items order by order: each order's item IDs go out in one serve request, and
 * if the main terminal accepts it the routing poller is awaited for the final outcome. Every
 * failure path undoes that order's optimistic serve with a reason tag and sets the error toast,
 * then the loop moves on to the next order. Since each failure overwrites the toast, only the last
 * error stays visible.
 */
package me.jalvavia.ui.tables.compose

import java.util.UUID

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.jalvavia.data.model.table.MarkServedRequest
import me.jalvavia.data.sync.RoutingPoller
import me.jalvavia.util.ApiErrorHelper
import me.jalvavia.util.NetworkErrorHandler

/**
 * Acknowledges ready dishes by calling markServed via endpoint routing, one order at a time.
 *
 * On an HTTP error, main-rejected, timeout, unknown status or exception the optimistic
 * serve is reverted and an error toast is shown. The tables are refreshed afterwards.
 */
internal suspend fun TablesViewModel.acknowledgeReady(ordersWithReady: List<Pair<String, List<String>>>) {
    for ((orderId, itemIds) in ordersWithReady) {
        try {
            // A fresh random UUID string is generated for each order, so every request carries its
            // own value.
            val request = MarkServedRequest(
                orderId,
                itemIds,
                true,
                UUID.randomUUID().toString()
            )
            // execute() blocks the calling thread, so it runs on the IO dispatcher.
            val response = withContext(Dispatchers.IO) { tableService.markServed(request).execute() }
            // A 2xx response with a null body is treated the same as an HTTP error.
            if (response.isSuccessful && response.body() != null) {
                val data = response.body()!!.data
                if (data.accepted) {
                    when (val result = routingPoller.poll(data.correlationId)) {
                        is RoutingPoller.Result.Success -> { /* no-op */ }
                        is RoutingPoller.Result.Failed -> {
                            revertOptimisticServe(orderId, itemIds, "main-rejected")
                            // Uses the server's error text when present and falls back to a fixed
                            // message otherwise.
                            _toast.value = TablesViewModel.Toast.Error(
                                result.response.error ?: "Izno\u0161enje nije uspjelo na glavnom terminalu"
                            )
                        }
                        is RoutingPoller.Result.Timeout -> {
                            revertOptimisticServe(orderId, itemIds, "timeout")
                            _toast.value = TablesViewModel.Toast.Error("Glavni terminal ne odgovara \u2014 poku\u0161ajte ponovo")
                        }
                        is RoutingPoller.Result.Unknown -> {
                            // A status the poller doesn't recognise is surfaced as an error.
                            revertOptimisticServe(orderId, itemIds, "unknown-${result.status}")
                            _toast.value = TablesViewModel.Toast.Error(
                                "Nepoznat odgovor glavnog terminala (${result.status})"
                            )
                        }
                        else -> { /* no-op */ }
                    }
                }
            } else {
                ApiErrorHelper.reportHttpError(response, "markServed", "Izno\u0161enje nije uspjelo")
                // The reason carries the status code, for example "http-500".
                revertOptimisticServe(orderId, itemIds, "http-${response.code()}")
                _toast.value = TablesViewModel.Toast.Error("Izno\u0161enje nije uspjelo")
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled coroutine stops here instead of reverting
            // and toasting.
            if (e is CancellationException) throw e
            ApiErrorHelper.reportException(e, "TablesViewModel.markServed")
            // The reason names the exception type, for example "exception:IOException".
            revertOptimisticServe(orderId, itemIds, "exception:${e.javaClass.simpleName}")
            _toast.value = TablesViewModel.Toast.Error(NetworkErrorHandler.parseException(e).userMessage)
        }
    }
    // Runs once after all orders, whatever their outcome, because per-order errors are caught
    // inside the loop.
    refresh()
}
