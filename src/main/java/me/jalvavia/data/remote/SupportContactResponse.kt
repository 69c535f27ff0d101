/*
 * Gson-mapped contact record in which every field is a nullable string. The null default on status
 * applies only to direct Kotlin constructor calls.
 */
package me.jalvavia.data.remote

import com.google.gson.annotations.SerializedName

data class SupportContactResponse(
    @SerializedName("recipientKind")
    val recipientKind: String?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("phone")
    val phone: String?,
    @SerializedName("replyTo")
    val replyTo: String?,
    @SerializedName("status")
    val status: String? = null
)
