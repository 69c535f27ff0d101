/*
 * Gson-mapped response that wraps a single company object read from the "company" field.
 */
package me.jalvavia.data.remote

import com.google.gson.annotations.SerializedName

data class SessionMeResponse(
    @SerializedName("company")
    val company: CompanyInfoResponse
)
