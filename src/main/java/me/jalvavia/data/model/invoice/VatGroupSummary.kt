package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.math.BigDecimal

// VAT Group Summary

data class VatGroupSummary(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("percentage") val percentage: String?
) : Serializable {
    // Falls back to 21 when the percentage is missing or not a number
    val percentageValue: BigDecimal
        get() = try {
            // Parsed again on every read; "12.5" yields exactly 12.5 with scale 1.
            BigDecimal(percentage ?: "21")
        } catch (e: Exception) {
            // Reached when the text is not a number, such as "21%" or an empty string.
            BigDecimal(21)
        }
}
