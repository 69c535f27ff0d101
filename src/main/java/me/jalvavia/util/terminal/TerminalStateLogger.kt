/*
 * Collects terminal state emissions and logs each one as a from/to pair, with the device id and
 * whether an API key exists. The prior state sits in a Ref held outside this collector, which each
 * emission reads first and overwrites last.
 */
package me.jalvavia.util.terminal

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.observability.ApprovalObservability

/**
 * Logs every state transition and arms the stuck watch for the new state.
 */
internal class TerminalStateLogger(
    private val prev: Ref.ObjectRef<TerminalState?>,
    private val scope: CoroutineScope,
    private val manager: TerminalManager,
) : FlowCollector<TerminalState> {
    override suspend fun emit(value: TerminalState) {
        val state = value
        // This is null before the first emission, so the first line reads, for example, "— ->
        // Active".
        val from = prev.element
            ?.label ?: "—"
        val to = state.label
        // If a key store read fails, the line logs null or false instead of aborting the emission.
        val identity = runCatching {
            manager.keyStore.getDeviceId()
        }.getOrNull()
        val keyPresent = runCatching {
            manager.keyStore.hasApiKey()
        }.getOrDefault(false)
        FileLogger.i("TerminalManager", "STATE: $from -> $to (deviceId=$identity, keyEntryPresent=$keyPresent)")
        manager.armStuckWatch(state)
        if (state is TerminalState.Active) {
            // Failures of the key probe and the approval marker are ignored.
            runCatching {
                manager.keyStore.probeReadable("state-active")
            }
            runCatching {
                ApprovalObservability.markEverApproved()
            }
        }

        // This is written last so that the next emission logs this state as its origin.
        prev.element = state
    }
}
