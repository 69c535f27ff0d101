/*
 * Declares the Retrofit endpoints for sign-in and session handling: password, PIN and direct
 * login, company switching, terminal selection, logout and token refresh. It also covers lookups
 * of the user's companies, the available terminals and the cashiers. Every login-style call
 * answers with ApiResponse<LoginResponse>, so one handler can process the result of any of them.
 */
package me.jalvavia.data.remote

import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.auth.Company
import me.jalvavia.data.model.auth.DirectLoginRequest
import me.jalvavia.data.model.auth.LoginRequest
import me.jalvavia.data.model.auth.LoginResponse
import me.jalvavia.data.model.auth.PinLoginRequest
import me.jalvavia.data.model.auth.SelectTerminalRequest
import me.jalvavia.data.model.auth.SwitchCompanyRequest
import me.jalvavia.data.model.auth.TerminalsResponse
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface AuthService {

    @POST("auth/login")
    fun login(@Body request: LoginRequest): Call<ApiResponse<LoginResponse>>

    @POST("auth/pin/login")
    fun pinLogin(@Body request: PinLoginRequest): Call<ApiResponse<LoginResponse>>

    @POST("auth/direct-login")
    fun directLogin(@Body request: DirectLoginRequest): Call<ApiResponse<LoginResponse>>

    @POST("auth/switch")
    fun switchCompany(@Body request: SwitchCompanyRequest): Call<ApiResponse<LoginResponse>>

    @POST("auth/select-terminal")
    fun selectTerminal(@Body request: SelectTerminalRequest): Call<ApiResponse<LoginResponse>>

    /**
     * The body is a plain string map and the reply is Call<Void>, so only the status code signals
     * success.
     */
    @POST("auth/logout")
    fun logout(@Body request: Map<String, String>): Call<Void>

    /**
     * Passing null for audience sends the refresh without an aud parameter. The same holds for
     * search and include in the lookups below, where null means no filter.
     */
    @POST("auth/refresh")
    fun refreshToken(
        @Query("aud") audience: String?
    ): Call<ApiResponse<LoginResponse>>

    @GET("auth/me/companies")
    fun getCompanies(
        @Query("search") search: String?
    ): Call<ApiResponse<List<Company>>>

    /**
     * Besides an optional search term, include names related data to embed in the terminals
     * response.
     */
    @GET("pos-terminals/available")
    fun getAvailableTerminals(
        @Query("search") search: String?,
        @Query("include") include: String?
    ): Call<ApiResponse<TerminalsResponse>>

    /** The company's cashiers, one page of perPage at a time (the Zaposleni picker of the reports). */
    @GET("users/cashiers")
    suspend fun getCompanyCashiers(
        @Query("page") page: Int = 1,
        @Query("perPage") perPage: Int = 100
    ): Response<ApiResponse<InvoiceService.CashiersData>>
}
