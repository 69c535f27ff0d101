/*
 * Declares the Retrofit endpoints for reading and editing the current company, its business units
 * and a company asset. The blocking-style methods return Call objects that send nothing until the
 * caller executes or enqueues them. getAsset suspends instead and returns the raw Response, so the
 * caller checks the HTTP status itself.
 */
package me.jalvavia.data.remote

import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.CompanyAssetResponse
import me.jalvavia.data.model.company.BusinessUnitResponse
import me.jalvavia.data.model.company.BusinessUnitsListResponse
import me.jalvavia.data.model.company.UpdateBusinessUnitRequest
import me.jalvavia.data.model.company.UpdateCompanyRequest
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.Path
import retrofit2.http.Query

interface CompanyService {

    /**
     * The payload is unwrapped as SessionMeResponse, not as CompanyInfoResponse.
     */
    @GET("admin/companies/me")
    fun getMyCompany(): Call<ApiResponse<SessionMeResponse>>

    @PATCH("admin/companies/{id}")
    fun updateCompany(
        @Path("id") id: Int,
        @Body request: UpdateCompanyRequest
    ): Call<ApiResponse<CompanyInfoResponse>>

    // ============================================
    // Business Units
    // ============================================

    @GET("business-units")
    fun getBusinessUnits(
        @Query("perPage") perPage: Int = 50
    ): Call<ApiResponse<BusinessUnitsListResponse>>

    /**
     * Like updateCompany, this places the id in the URL path and sends the changes as the JSON
     * body.
     */
    @PATCH("business-units/{id}")
    fun updateBusinessUnit(
        @Path("id") id: Int,
        @Body request: UpdateBusinessUnitRequest
    ): Call<ApiResponse<BusinessUnitResponse>>

    @GET("company/assets/{id}")
    suspend fun getAsset(@Path("id") assetId: Int): Response<ApiResponse<CompanyAssetResponse>>
}
