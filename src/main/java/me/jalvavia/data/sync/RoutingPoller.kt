package me.jalvavia.data.sync

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import me.jalvavia.data.model.invoice.RoutingStatusResponse
import me.jalvavia.data.remote.InvoiceService
import me.jalvavia.util.log.FileLogger

/**
 * Resolves the routing result for a correlation id by racing an MQTT ACK
 * against an HTTP status poll, until the result is known or the 30-second
 * timeout elapses.
 */
class RoutingPoller(
    private val invoiceService: InvoiceService,
    private val ackBus: RoutingAckBus,
) {

    /**
     * Outcomes of one poll: Unknown carries any non-pending HTTP status other than "success" or
     * "failed", and Timeout comes only from the HTTP loop reaching its deadline.
     */
    sealed class Result {
        data class Success(val response: RoutingStatusResponse) : Result()
        data class Failed(val response: RoutingStatusResponse) : Result()
        data class Unknown(val status: String) : Result()
        object Timeout : Result()
    }

    /**
     * Race [awaitMqtt] against [httpLoop] — whichever resolves first wins,
     * the other is cancelled.
     */
    suspend fun poll(correlationId: String): Result = coroutineScope {
        // Both paths run as children of coroutineScope, which does not return until every child
        // finishes, so the losing path must be cancelled in the select below.
        val mqttJob = async(Dispatchers.IO) { awaitMqtt(correlationId) }
        val httpJob = async(Dispatchers.IO) { httpLoop(correlationId) }
        select<Result> {
            mqttJob.onAwait { result ->
                FileLogger.i(TAG, "Routing resolved via MQTT ACK for $correlationId — cancelling HTTP loop")
                // Without this cancel the scope would wait out the HTTP loop, up to its 30-second
                // deadline, before returning the MQTT result.
                httpJob.cancel()
                result
            }
            httpJob.onAwait { result ->
                FileLogger.i(TAG, "Routing resolved via HTTP poll for $correlationId — cancelling MQTT wait")
                // The MQTT wait has no deadline of its own, so this cancel is the only thing that
                // ends it once HTTP wins, including when HTTP returns Timeout.
                mqttJob.cancel()
                result
            }
        }
    }

    /** Path 1: await the routing ACK from [ackBus]. */
    private suspend fun awaitMqtt(correlationId: String): Result {
        val ack = ackBus.awaitFor(correlationId)
        // Builds a response in the same shape the HTTP endpoint returns, mapping the ack's success
        // flag onto the "success" or "failed" status strings.
        val synth = RoutingStatusResponse(
            correlationId = ack.correlationId,
            status = if (ack.success) "success" else "failed",
            pending = ack.pending,
            invoiceNumber = ack.invoiceNumber,
            error = ack.error,
            printedAt = ack.printedAt,
            printSucceeded = ack.printSucceeded,
            invoiceForLocalPrint = ack.invoiceForLocalPrint,
            ikof = ack.ikof,
        )
        return if (ack.success) Result.Success(synth) else Result.Failed(synth)
    }

    /** Path 2: poll the routing status over HTTP. */
    private suspend fun httpLoop(correlationId: String): Result = withContext(Dispatchers.IO) {
        // The deadline is wall-clock, so slow calls use up the budget: with instant failures
        // roughly 30000 / 1500 = 20 polls fit, but fewer when calls take up to 5 seconds each.
        val deadline = System.currentTimeMillis() + POLL_TOTAL_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            try {
                // Per-call timeout so one slow request doesn't hold up the next iteration.
                val call = invoiceService.getRoutingStatus(correlationId)
                // Set on this call before execute, because the timeout must be in place when the
                // request starts.
                call.timeout().timeout(PER_CALL_TIMEOUT_S, TimeUnit.SECONDS)
                val resp = call.execute()
                val body = resp.body()?.data
                if (resp.isSuccessful && body != null) {
                    // A "pending" status returns nothing here, so the loop sleeps and asks again.
                    if (body.status != "pending") {
                        FileLogger.i(TAG, "Routing status=${body.status} for $correlationId (pending=${body.pending}, invNum=${body.invoiceNumber})")
                        return@withContext when (body.status) {
                            "success" -> Result.Success(body)
                            "failed"  -> Result.Failed(body)
                            else      -> Result.Unknown(body.status)
                        }
                    }
                } else {
                    FileLogger.w(TAG, "Routing status poll HTTP ${resp.code()} for $correlationId")
                }
            } catch (e: CancellationException) {
                // Caught before the generic handler so cancellation from the winning MQTT path
                // ends the loop instead of being logged and retried.
                throw e  // let structured concurrency cancel us cleanly
            } catch (e: Exception) {
                FileLogger.w(TAG, "Routing status poll error: ${e.message}")
            }
            // Also the usual point where cancellation from the select is observed between polls.
            delay(POLL_INTERVAL_MS)
        }
        FileLogger.w(TAG, "Routing status poll TIMEOUT after ${POLL_TOTAL_TIMEOUT_MS}ms for $correlationId")
        return@withContext Result.Timeout
    }

    companion object {
        private const val TAG = "RoutingPoller"
        private const val POLL_INTERVAL_MS = 1_500L
        private const val POLL_TOTAL_TIMEOUT_MS = 30_000L
        private const val PER_CALL_TIMEOUT_S = 5L
    }
}
