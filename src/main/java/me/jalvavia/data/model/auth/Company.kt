/*
 * Gson model of one company, where only id and name are required and every other field may be null
 * when absent.
 */
package me.jalvavia.data.model.auth

import com.google.gson.annotations.SerializedName

data class Company(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("schemaName")
    val schemaName: String? = null,
    @SerializedName("logo")
    val logo: String? = null,
    @SerializedName("taxNumber")
    val taxNumber: String? = null,
    @SerializedName("businessUnitNames")
    val businessUnitNames: String? = null,
    @SerializedName("logoUrl")
    val logoUrl: String? = null
)
