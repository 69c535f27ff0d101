/*
 * Retrofit contract for support: a GET reads the contact details and a POST sends a
 * SupportRequestBody, and both return the same wrapped SupportContactResponse.
 */
package me.jalvavia.data.remote

import me.jalvavia.data.model.ApiResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface SupportService {

    @GET("support/contact")
    fun getContact(): Call<ApiResponse<SupportContactResponse>>

    @POST("support/requests")
    fun sendRequest(@Body request: SupportRequestBody): Call<ApiResponse<SupportContactResponse>>
}
