/*
 * Gson-mapped certificate payload holding the pfx content and its password as strings, plus
 * optional validUntil text.
 */
package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SyncCertificate(
    @SerializedName("pfx") val pfx: String,
    @SerializedName("password") val password: String,
    @SerializedName("validUntil") val validUntil: String?
) : Serializable
