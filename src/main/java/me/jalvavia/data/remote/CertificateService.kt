/*
 * Declares a single Retrofit endpoint that fetches all certificates as one unpaged list wrapped in
 * ApiResponse.
 */
package me.jalvavia.data.remote

import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.Certificate
import retrofit2.Call
import retrofit2.http.GET

interface CertificateService {
    @GET("certificates")
    fun getCertificates(): Call<ApiResponse<List<Certificate>>>
}
