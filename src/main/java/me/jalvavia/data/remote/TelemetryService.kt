/*
 * Posts approval observability reports and keeps the reply as a raw ResponseBody rather than
 * parsing it into a model.
 */
package me.jalvavia.data.remote

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Terminal observability telemetry.
 */
interface TelemetryService {

    @POST("terminal-observability")
    fun reportApprovalObservability(
        @Body body: ApprovalObservabilityRequest
    ): Call<ResponseBody>
}
