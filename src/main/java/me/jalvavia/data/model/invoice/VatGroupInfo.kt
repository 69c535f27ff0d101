/*
 * Gson-mapped, Serializable VAT group whose percentage stays a String, with no parsing or
 * fallback.
 */
package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class VatGroupInfo(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("percentage") val percentage: String
) : Serializable
