package me.jalvavia.util.terminal

import java.util.concurrent.CancellationException
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.sync.ForcedHydrationRequest
import me.jalvavia.data.sync.HydrationService
import me.jalvavia.data.sync.forcedHydrationAckEvent
import me.jalvavia.util.log.FileLogger

/**
 * Runs a forced hydration for the given request and publishes the matching ack event over MQTT
 * once the run has finished.
 */
internal suspend fun runForcedHydration(
    request: ForcedHydrationRequest,
    batch: String,
    manager: TerminalManager,
) {
    // Cancellation is rethrown; every other exception becomes a failed result.
    val result = try {
        JalvaViaApplication.instance.hydrationService
            .hydrateForced(request.reason)
    } catch (e: CancellationException) {
        // Rethrown so that a cancelled coroutine is not reported as a failed hydration in an ack.
        throw e
    } catch (e: Exception) {
        // An exception without a message is reported by its class name, e.g.
        // "IllegalStateException".
        HydrationService.HydrationResult.Failed(e.message ?: e.javaClass.simpleName)
    }
    val ack = forcedHydrationAckEvent(result)
    if (result is HydrationService.HydrationResult.Completed) {
        FileLogger.i(
            "TerminalManager",
            "hydration:force (reason=${request.reason}$batch) answered: $ack",
        )
    } else {
        // Any result other than Completed, including Failed, is logged as a warning.
        FileLogger.w(
            "TerminalManager",
            "hydration:force (reason=${request.reason}$batch) answered: $ack " +
                "— the change arrives with the next hydration",
        )
    }
    // An ack is published for every outcome except cancellation.
    manager.mqttManager.publishEvent(ack)
}
