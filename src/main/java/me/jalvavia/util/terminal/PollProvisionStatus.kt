package me.jalvavia.util.terminal

import android.util.Log
import kotlin.jvm.internal.Ref
import me.jalvavia.data.model.terminal.ApiResponse
import me.jalvavia.data.model.terminal.ProvisionResponse
import me.jalvavia.util.log.FileLogger
import retrofit2.Response

/**
 * Poll the provisioning status endpoint. On approval: save the API key, flip
 * state to Active, start heartbeat + MQTT, and mark [activated].
 */
internal suspend fun pollProvisionStatus(
    manager: TerminalManager,
    deviceId: String,
    activated: Ref.BooleanRef,
): Response<ApiResponse<ProvisionResponse>> {
    val poll = manager.terminalService.getProvisionStatus(deviceId)
    // Only a successful response with a non-null apiKey activates; otherwise the response is
    // returned untouched.
    poll.takeIf { it.isSuccessful }?.body()?.data?.apiKey?.let { key ->
        Log.i("TerminalManager", "Device approved! API key received.")
        FileLogger.i("TerminalManager", "KEY_RECEIVED: provision poll delivered API key — saving + activating (deviceId=$deviceId)")
        // The key is persisted before the state flips and before the heartbeat and MQTT start
        // using it.
        manager.keyStore.saveApiKey(key)
        manager._state.value = TerminalState.Active
        manager.startHeartbeat(key)
        manager.connectMqtt(key)
        // Set last, so it is true only if every activation step above returned without throwing.
        activated.element = true
    }
    return poll
}
