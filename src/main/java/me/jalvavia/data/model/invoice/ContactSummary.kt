/*
 * Serializable Gson model for a contact with a required id and nullable name and identification
 * number.
 */
package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ContactSummary(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("identificationNumber") val identificationNumber: String?,
) : Serializable
