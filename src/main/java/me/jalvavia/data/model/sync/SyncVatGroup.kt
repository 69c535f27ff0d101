package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A VAT group from the offline snapshot. percentage is decimal text ("21"); code is the
 * exemption reason code of a 0 % group, null or blank for a taxed one.
 */
data class SyncVatGroup(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("percentage") val percentage: String,
    @SerializedName("code") val code: String? = null,
    @SerializedName("description") val reportingCode: String? = null
) : Serializable {
    val exemptionCode: String? get() = code
    val description: String? get() = reportingCode
}
