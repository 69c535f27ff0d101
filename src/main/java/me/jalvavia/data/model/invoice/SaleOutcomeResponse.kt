package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Outcome of a sale: its [status] and, when present, the resulting [InvoiceResponse].
 */
data class SaleOutcomeResponse(
    @SerializedName("status") val status: String? = null,
    @SerializedName("result") val result: InvoiceResponse? = null
) : Serializable
