/*
 * Gson-mapped company asset: a type and MIME label with optional Base64 content and pixel
 * dimensions, each of which may be null.
 */
package me.jalvavia.data.model

import com.google.gson.annotations.SerializedName

data class CompanyAssetResponse(
    @SerializedName("id")
    val id: Int,
    @SerializedName("type")
    val type: String,
    @SerializedName("mime")
    val mime: String,
    @SerializedName("dataBase64")
    val dataBase64: String?,
    @SerializedName("width")
    val width: Int?,
    @SerializedName("height")
    val height: Int?,
)
