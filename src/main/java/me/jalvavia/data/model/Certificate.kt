/*
 * Gson-mapped certificate record with its certificate id, an active flag, and validity bounds kept
 * as strings that may be null.
 */
package me.jalvavia.data.model

import com.google.gson.annotations.SerializedName

data class Certificate(
    @SerializedName("id")
    val id: Int,
    @SerializedName("certificateId")
    val certificateId: String,
    @SerializedName("validFrom")
    val validFrom: String?,
    @SerializedName("validUntil")
    val validUntil: String?,
    @SerializedName("isActive")
    val isActive: Boolean
)
