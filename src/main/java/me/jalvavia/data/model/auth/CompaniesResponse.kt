/*
 * Gson wrapper for the list of companies held under the data key.
 */
package me.jalvavia.data.model.auth

import com.google.gson.annotations.SerializedName

data class CompaniesResponse(
    @SerializedName("data")
    var data: List<Company>? = null
)
