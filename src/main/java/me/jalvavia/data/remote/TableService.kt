/*
 * Retrofit contract for sections, tables and their operations. Reads pass a business unit or
 * section id as a query parameter. Operations name a table in the {id} path segment and send a
 * request body. Every operation returns the same wrapped RoutingEnvelope. Apart from
 * getChairsForSection, methods return an unexecuted Call.
 */
package me.jalvavia.data.remote

import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.table.MainTerminalInfo
import me.jalvavia.data.model.table.MarkServedRequest
import me.jalvavia.data.model.table.ReleaseChairRequest
import me.jalvavia.data.model.table.RentalArticle
import me.jalvavia.data.model.table.RoutingEnvelope
import me.jalvavia.data.model.table.Section
import me.jalvavia.data.model.table.Table
import me.jalvavia.data.model.table.TableStatus
import me.jalvavia.data.model.table.TransferTableRequest
import me.jalvavia.data.model.table.TransferUserRequest

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Table management endpoints — sections, tables, status and routing updates.
 */
interface TableService {

    // ── Sections ────────────────────────────────────────────────

    @GET("sections")
    fun getSections(
        @Query("businessUnitId") businessUnitId: Int
    ): Call<ApiResponse<List<Section>>>

    // ── Tables ──────────────────────────────────────────────────

    @GET("tables")
    fun getTables(
        @Query("sectionId") sectionId: Int
    ): Call<ApiResponse<List<Table>>>

    /**
     * getChairsForSection below hits this same GET with the same sectionId. This form is a Call
     * for execute or enqueue, and that one is a suspend function returning Response.
     */
    @GET("tables/status")
    fun getTableStatus(
        @Query("sectionId") sectionId: Int
    ): Call<ApiResponse<List<TableStatus>>>

    /** The chairs of a beach section: its status rows, as getTableStatus. */
    @GET("tables/status")
    suspend fun getChairsForSection(
        @Query("sectionId") sectionId: Int
    ): Response<ApiResponse<List<TableStatus>>>

    // ── Table operations ────────────────────────────────────────

    @POST("tables/{id}/transfer-table")
    fun transferTable(
        @Path("id") tableId: Int,
        @Body request: TransferTableRequest
    ): Call<ApiResponse<RoutingEnvelope>>

    /**
     * As in transferTable, tableId fills the {id} segment and the body describes the rest of the
     * move.
     */
    @POST("tables/{id}/transfer-user")
    fun transferUser(
        @Path("id") tableId: Int,
        @Body request: TransferUserRequest
    ): Call<ApiResponse<RoutingEnvelope>>

    /**
     * Unlike the other operations, this path has no {id}, so the request body alone names what is
     * marked served.
     */
    @POST("tables/served")
    fun markServed(
        @Body request: MarkServedRequest
    ): Call<ApiResponse<RoutingEnvelope>>

    @POST("tables/{id}/release-chair")
    fun releaseChair(
        @Path("id") tableId: Int,
        @Body request: ReleaseChairRequest
    ): Call<ApiResponse<RoutingEnvelope>>

    // ── Admin reads ─────────────────────────────────────────────

    @GET("admin/products/rental-articles")
    fun getRentalArticles(): Call<ApiResponse<List<RentalArticle>>>

    @GET("pos-terminals/main")
    fun getMainTerminalInfo(): Call<ApiResponse<MainTerminalInfo>>
}
