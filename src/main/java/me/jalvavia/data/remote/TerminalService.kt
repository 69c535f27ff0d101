/*
 * Retrofit contract for hardware terminal lifecycle: provisioning, status polling, heartbeat,
 * update checks, key rolling, screen frames and log upload. Every method is a suspend function
 * returning Response, so HTTP errors come back as a Response rather than an exception. The two
 * provisioning calls send no key. Each other call sends the terminal API key in the
 * X-Terminal-Api-Key header. ApiResponse here comes from the terminal model package, not the one
 * the other services import.
 */
package me.jalvavia.data.remote

import me.jalvavia.data.model.terminal.ApiKeyRollResponse
import me.jalvavia.data.model.terminal.ApiResponse
import me.jalvavia.data.model.terminal.CheckUpdateResponse
import me.jalvavia.data.model.terminal.HeartbeatRequest
import me.jalvavia.data.model.terminal.HeartbeatResponse
import me.jalvavia.data.model.terminal.ProvisionRequest
import me.jalvavia.data.model.terminal.ProvisionResponse
import me.jalvavia.data.model.terminal.ScreenFrameResponse
import me.jalvavia.data.model.terminal.UploadLogsResponse

import okhttp3.MultipartBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Terminal-facing endpoints — provisioning, heartbeat, updates.
 * Business data sync lives on SyncService; this stays scoped to device lifecycle.
 */
interface TerminalService {

    @POST("hardware-terminals/provision")
    suspend fun provision(
        @Body request: ProvisionRequest
    ): Response<ApiResponse<ProvisionResponse>>

    /**
     * Polls provisioning by deviceId and answers with the same ProvisionResponse type as
     * provision.
     */
    @GET("hardware-terminals/provision/status")
    suspend fun getProvisionStatus(
        @Query("deviceId") deviceId: String
    ): Response<ApiResponse<ProvisionResponse>>

    @POST("hardware-terminals/heartbeat")
    suspend fun heartbeat(
        @Header("X-Terminal-Api-Key") apiKey: String,
        @Body request: HeartbeatRequest
    ): Response<ApiResponse<HeartbeatResponse>>

    @GET("hardware-terminals/check-updates")
    suspend fun checkForUpdates(
        @Header("X-Terminal-Api-Key") apiKey: String
    ): Response<ApiResponse<CheckUpdateResponse>>

    @POST("hardware-terminals/api-key/roll")
    suspend fun rollApiKey(
        @Header("X-Terminal-Api-Key") apiKey: String
    ): Response<ApiResponse<ApiKeyRollResponse>>

    /**
     * The caller builds the MultipartBody.Part, including its form field name and media type.
     */
    @Multipart
    @POST("hardware-terminals/me/screen-frame")
    suspend fun uploadScreenFrame(
        @Header("X-Terminal-Api-Key") apiKey: String,
        @Part frame: MultipartBody.Part
    ): Response<ApiResponse<ScreenFrameResponse>>

    /**
     * A null requestId leaves the query parameter out. The log file travels as a multipart part
     * next to the key header.
     */
    @Multipart
    @POST("hardware-terminals/me/upload-logs")
    suspend fun uploadLogs(
        @Header("X-Terminal-Api-Key") apiKey: String,
        @Part file: MultipartBody.Part,
        @Query("requestId") requestId: String? = null
    ): Response<ApiResponse<UploadLogsResponse>>
}
