/*
 * Gson-mapped reply to a log upload, carrying a public URL and key.
 */
package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

data class UploadLogsResponse(
    @SerializedName("publicUrl")
    val publicUrl: String,
    @SerializedName("key")
    val key: String
)
