/*
 * Retrofit contract for sync calls. Each method returns an unexecuted Call, so the caller chooses
 * between a blocking execute and an asynchronous enqueue.
 */
package me.jalvavia.data.remote

import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.sync.FicStatusRequest
import me.jalvavia.data.model.sync.FicStatusResponse
import me.jalvavia.data.model.sync.OfflineSyncResponse
import me.jalvavia.data.model.sync.PushSyncRequest
import me.jalvavia.data.model.sync.PushSyncResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Sync endpoints — offline data download and push sync.
 */
interface SyncService {

    /**
     * HEAD returns no body, hence Call<Void>; only the status code tells whether the server
     * answered.
     */
    @HEAD("ping")
    fun ping(): Call<Void>

    /**
     * With the default null, Retrofit leaves logoHash out of the URL entirely.
     */
    @GET("sync/offline-data")
    fun getOfflineData(
        @Query("logoHash") logoHash: String? = null
    ): Call<ApiResponse<OfflineSyncResponse>>

    @POST("sync/fic-status")
    fun ficStatus(@Body request: FicStatusRequest): Call<ApiResponse<FicStatusResponse>>

    @POST("sync/push")
    fun pushSync(@Body request: PushSyncRequest): Call<ApiResponse<PushSyncResponse>>
}
