package me.jalvavia.data.model.article

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.math.BigDecimal

/**
 * A VAT group of the company's list. The id and the percentage come as text; code is the
 * exemption reason code of a 0 % group, null or blank for a taxed one.
 */
data class VatGroup(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("percentage") val percentage: String,
    @SerializedName("code") val code: String? = null,
    @SerializedName("description") val description: String? = null
) : Serializable {
    /** The percentage as a number, or null when the text is not one. */
    val percentageValue: BigDecimal?
        get() = percentage.toBigDecimalOrNull()
}
